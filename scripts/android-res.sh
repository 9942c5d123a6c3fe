#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AARs that Maven copied, puts their
# classes on the classpath, and lets Debian's aapt make R and the resources apk for Robolectric.
# Usage: scripts/android-res.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
T=$1
FRAMEWORK=$2
rm -rf "$T/aar-x"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res_args=()
packages=()
unpack() { # folder of copied AARs, folder for their classes, whether their resources count
    local aar name out jar pkg
    for aar in $(find "$1" -name '*.aar' 2>/dev/null | sort); do
        name=$(basename "$aar" .aar)
        out=$T/aar-x/$name
        mkdir -p "$out"
        unzip -qo "$aar" -d "$out"
        for jar in "$out/classes.jar" "$out"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
        done
        [ "$3" = yes ] || continue
        if [ -d "$out/res" ]; then
            find "$out/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
            res_args+=(-S "$out/res")
        fi
        pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    done
}
unpack "$T/aar" "$T/classes" yes
unpack "$T/test-aar" "$T/test-classes" no
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$extra"
