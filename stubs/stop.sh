#!/bin/bash
# Stops the stand-in that stubs/start.sh started.
D="$(cd "$(dirname "$0")" && pwd)"
P="$D/run/pid"
[ -f "$P" ] || { echo "stand-in not running"; exit 0; }
PID="$(cat "$P")"
kill "$PID" 2>/dev/null
for i in $(seq 1 40); do kill -0 "$PID" 2>/dev/null || break; sleep 0.25; done
rm -f "$P"
echo "stand-in stopped"
