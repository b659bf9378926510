#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars: their classes go into target/classes (Maven
# puts no AAR on a class path), their res/ are merged behind src/main/res by Debian's aapt, which
# writes the resource APK that Robolectric reads and the R classes of the AARs' packages.
# Usage: aar.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
out=$target/aar
gen=$target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" "$target/classes"
res=(-S "$root/src/main/res")
pkgs=()
for aar in "$target"/aars/*.aar; do
    d=$out/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'; fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 refuses <id name="x"/> in values files: "Found tag id where item is expected"
        find "$d/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    case "$pkg" in
        ""|ru.welvivel.app|androidx.recyclerview) ;;
        *) pkgs+=("$pkg") ;;
    esac
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
    -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
# The first commit's R classes of these two packages carry the fixed ids; aapt's copies are dropped.
rm -f "$gen/ru/welvivel/app/R.java" "$gen/androidx/recyclerview/R.java"
