#!/usr/bin/env bash
# Build step run by Maven (pom.xml): unpacks the support library AARs onto the class path
# and runs Debian's aapt to make R and the resources apk that Robolectric loads.
# Usage: android-build.sh main|test
set -euo pipefail
cd "$(dirname "$0")"
framework=/usr/share/android-framework-res/framework-res.apk
if [ "$1" = main ]; then
  aars=target/aar; classes=target/classes
else
  aars=target/test-aar; classes=target/test-classes
fi
mkdir -p "$classes"
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  # test AARs already unpacked for main stay where they are
  if [ "$1" = test ] && [ -d "target/aar/$(basename "$dir")" ]; then continue; fi
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # exit code 11: the jar has no META-INF to leave out
    [ ! -f "$jar" ] || unzip -qo "$jar" -x 'META-INF/*' -d "$classes" || [ $? -eq 11 ]
  done
done
[ "$1" = main ] || exit 0
packages=""
res_args=()
for dir in "$aars"/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  packages="${packages:+$packages:}$pkg"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
mkdir -p target/generated-sources/r target/aapt
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" "${assets[@]}" --extra-packages "$packages" \
  -J target/generated-sources/r -F target/aapt/resources.ap_
