#!/bin/bash
# Starts the stand-ins of stubs/Server.java (app server on :80, map/directions services on :80/:443)
# in the background. Makes the self-signed key and the trust store the app's JVM uses on first run.
set -e
D="$(cd "$(dirname "$0")" && pwd)"
R="$D/run"
mkdir -p "$R"
if [ -f "$R/pid" ] && kill -0 "$(cat "$R/pid")" 2>/dev/null; then echo "stand-in already running (pid $(cat "$R/pid"))"; exit 0; fi
if [ ! -f "$R/keystore.jks" ]; then
  rm -f "$R/truststore.jks"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
    -ext SAN=dns:map.ir,dns:maps.googleapis.com,dns:localhost,dns:tile.openstreetmap.org,ip:127.0.0.1 \
    -keystore "$R/keystore.jks" -storepass changeit -keypass changeit >/dev/null 2>&1 || { echo "keytool failed"; exit 1; }
fi
if [ ! -f "$R/truststore.jks" ]; then
  keytool -exportcert -rfc -alias stub -keystore "$R/keystore.jks" -storepass changeit -file "$R/stub.crt" >/dev/null 2>&1 || { echo "keytool failed"; exit 1; }
  keytool -importcert -noprompt -alias stub -file "$R/stub.crt" -keystore "$R/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1 || { echo "keytool failed"; exit 1; }
fi
nohup java "$D/Server.java" "$D" > "$R/server.log" 2>&1 &
echo $! > "$R/pid"
for i in $(seq 1 120); do
  if (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; then echo "stand-in started (pid $(cat "$R/pid"), log $R/server.log)"; exit 0; fi
  if ! kill -0 "$(cat "$R/pid")" 2>/dev/null; then echo "stand-in failed to start:"; tail -20 "$R/server.log"; rm -f "$R/pid"; exit 1; fi
  sleep 0.5
done
echo "stand-in did not answer on port 80 in 60 s"; exit 1
