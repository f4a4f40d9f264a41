#!/usr/bin/env bash
# Runs before compile (exec-maven-plugin): unpacks the AARs that Maven copied, generates R with
# Debian's aapt from the app's and the AARs' resources, and builds the native library AppCommon.
# Usage: build/prepare.sh <build directory>
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/generated-sources/butterknife"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/generated-sources/butterknife" "$T/classes" "$T/test-classes" "$T/native"

res=()
packages=()
unpack() { # aar, classes folder
    local d="$T/aar-x/$(basename "$1" .aar)"
    unzip -q -o "$1" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
    return 0
}
for aar in "$T"/aar/main/*.aar; do
    unpack "$aar" "$T/classes"
    d="$T/aar-x/$(basename "$aar" .aar)"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
# AARs of the test scope only (such as androidx.test:monitor for Robolectric): classes for the tests.
for aar in "$T"/aar/all/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

assets=()
[ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" "${assets[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/app.ap_"

JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" \
    -o "$T/native/libAppCommon.so" "$B/src/main/jni/AppCommon.c"
