#!/usr/bin/env bash
# aapt.sh MANIFEST RES_DIR UNPACKED_AARS FRAMEWORK_RES TARGET_DIR
# One aapt call makes the resource apk that Robolectric reads, the project's R (main sources) and the
# R of every AAR whose R.txt is not empty (test sources: only AAR code that runs in tests reads them).
set -euo pipefail
manifest=$1 res=$2 unpacked=$3 framework=$4 target=$5
gen="$target/aapt-gen"
rm -rf "$gen" && mkdir -p "$gen" "$target/generated-sources/r" "$target/generated-test-sources/r"
args=() packages=()
for dir in "$unpacked"/*/; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework" -S "$res" "${args[@]}" \
    --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
own=com/torlario/cameralibrary
rm -rf "$target/generated-sources/r/$own" "$target/generated-test-sources/r"/*
mkdir -p "$target/generated-sources/r/$own"
mv "$gen/$own/R.java" "$target/generated-sources/r/$own/"
cp -r "$gen"/. "$target/generated-test-sources/r/"
rm -f "$target/generated-test-sources/r/$own/R.java"
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=com.torlario.cameralibrary
PROPS
