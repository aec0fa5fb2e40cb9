#!/usr/bin/env bash
# Android part of the Maven build: puts each AAR's classes.jar on the class paths (main AARs into
# target/classes, test AARs into target/test-classes), then runs aapt to make R for the app and for
# every AAR package with resources, and the resource APK that Robolectric reads.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")" && pwd)
work=$target/aar/unpacked
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes"
res_args=()
packages=()
for kind in main test; do
  dest=$target/classes
  [ "$kind" = test ] && dest=$target/test-classes
  for aar in "$target"/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$work/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir" 'classes.jar' 'AndroidManifest.xml' 'res/*' 2>/dev/null || true
    # exit code 11 only says that no META-INF entry was there to leave out
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
gen=$target/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -0 "" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I "$framework" -J "$gen" \
  ${extra:+--extra-packages "$extra"} -F "$target/app-resources.apk"
