#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to $1/aars, puts their classes where javac and the tests see them,
# links res/ with Debian's aapt, and checks that every id aapt gives matches the committed R.java.
set -euo pipefail
target=$1
app=com.melrevio.Taxi1820Ferdous
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aars
rm -rf "$target/aar" "$target/generated-sources/r" "$target/aapt-r"
mkdir -p "$target/aar" "$target/classes" "$target/aar-test-classes" "$target/generated-sources/r" "$target/aapt-r"

resdirs=()
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    unzip -q -o "$aar" -d "$dir"
    # androidx.test:monitor is for the tests alone
    case "$name" in monitor-*|tracing-*) out=$target/aar-test-classes ;; *) out=$target/classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resdirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${resdirs[@]}" \
    -I "$framework" --extra-packages "$extra" \
    -J "$target/aapt-r" -F "$target/resources.ap_"

# The libraries' R classes are compiled; the app's own is the committed R.java.
for pkg in "${packages[@]}"; do
    rel=${pkg//.//}
    mkdir -p "$target/generated-sources/r/$rel"
    cp "$target/aapt-r/$rel/R.java" "$target/generated-sources/r/$rel/R.java"
done
generated=$target/aapt-r/${app//.//}/R.java
committed=src/main/java/${app//.//}/R.java
bad=0
while read -r type name value; do
    got=$(awk -v t="$type" -v n="$name" '
        $0 ~ "public static final class " t " " { inside = 1; next }
        inside && /^    }/ { inside = 0 }
        inside && $0 ~ "int " n "=" { sub(/.*=/, ""); sub(/;.*/, ""); print; exit }' "$generated")
    if [ -n "$got" ] && [ "$got" != "$value" ]; then echo "R.$type.$name: R.java has $value, aapt gives ${got:-nothing}"; bad=1; fi
done < <(awk '/public static final class/ { type = $5 }
    /public static int/ { n = $4; v = $6; sub(/;/, "", v); print type, n, v }' "$committed")
[ "$bad" = 0 ] || { echo "resource ids disagree with the committed R.java"; exit 1; }

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=$app
EOF
