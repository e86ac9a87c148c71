#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the Android archives (classes into
# target/classes, res/ for aapt), writes BuildConfig and runs Debian's aapt, which makes every R
# class and the resource APK that Robolectric loads (src/test/resources/.../test_config.properties).
set -euo pipefail
target=$1 gen=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || { echo "aapt.sh: install Debian's aapt and android-framework-res (.ci/run does)" >&2; exit 1; }
mkdir -p "$target/classes" "$target/aar" "$gen"
app=com.dorderex.timetable
packages="$app.modules.legacy.ui:$app.modules.legacy.settings:$app.modules.legacy.notemute:$app.modules.legacy.compat.impl:$app.modules.legacy.utils:$app.modules.legacy.appwidget:$app.modules.common.colorpicker:$app.modules.common.numberpicker:$app.modules.common.numberpicker.fragment"
res=(-S "$base/src/main/res")
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar) dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && unzip -qo "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' 2>/dev/null || true)
    [ -f "$dir/classes.jar" ] && (cd "$target/classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*')
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
mkdir -p "$gen/com/dorderex/timetable"
cat > "$gen/com/dorderex/timetable/BuildConfig.java" <<JAVA
package com.dorderex.timetable;

/** Made by build/aapt.sh. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "$app";
  public static final int VERSION_CODE = 190407206;
  public static final String VERSION_NAME = "10.0";
}
JAVA
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" "${res[@]}" --auto-add-overlay \
  --extra-packages "$packages" -I "$framework" -J "$gen" -F "$target/resources.ap_"
