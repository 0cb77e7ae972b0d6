#!/usr/bin/env bash
# unpack-aars.sh AAR_DIR UNPACK_DIR CLASSES_DIR
# Keeps each AAR's res/, AndroidManifest.xml and R.txt under UNPACK_DIR/<name>/ for aapt, and unzips
# its classes.jar and libs/*.jar into CLASSES_DIR.
set -euo pipefail
aars=$1 unpacked=$2 classes=$3
mkdir -p "$unpacked" "$classes"
for aar in "$aars"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qq -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qq -o "$jar" -d "$classes"
    done
done
rm -f "$classes/META-INF/MANIFEST.MF"
