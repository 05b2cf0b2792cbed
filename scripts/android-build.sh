#!/bin/sh
# Android steps of the Maven build (generate-sources): unpacks the AARs and the PullToRefresh apklib
# that copy-dependencies left under target/android, runs aapt over the app's and the libraries' res
# (R.java for each package, the resource table Robolectric reads) and writes Robolectric's
# test_config.properties. Needs Debian's aapt and android-framework-res.
set -e
T="$1"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
A="$T/android"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# unzip exits 11 when an exclusion matches nothing
unjar() { unzip -q -o "$1" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/generated-sources/pulltorefresh"

RES_ARGS=""
PACKAGES=""
for aar in "$A"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$A/aar/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unjar "$dir/classes.jar" "$T/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unjar "$jar" "$T/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS="$RES_ARGS -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    PACKAGES="$PACKAGES:$pkg"
  fi
done

for aar in "$A"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  dir="$A/test-aar/$(basename "$aar" .aar)"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" classes.jar -d "$dir"
  unjar "$dir/classes.jar" "$T/test-classes"
done

for apklib in "$A"/aars/*.apklib; do
  dir="$A/apklib/$(basename "$apklib" .apklib)"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$apklib" -d "$dir"
  cp -r "$dir/src/." "$T/generated-sources/pulltorefresh/"
  RES_ARGS="$RES_ARGS -S $dir/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  PACKAGES="$PACKAGES:$pkg"
done
# The app uses neither WebView class; PullToRefreshWebView relies on FloatMath.
find "$T/generated-sources/pulltorefresh" -name 'PullToRefreshWebView*.java' -delete

ASSETS=""
[ -d "$ROOT/src/main/assets" ] && ASSETS="-A $ROOT/src/main/assets"
aapt package -f -m --auto-add-overlay \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" $RES_ARGS $ASSETS \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$A/resources.ap_" \
  --extra-packages "${PACKAGES#:}"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$A/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.lx.triptogether
PROPS
