#!/usr/bin/env bash
# Unpacks each AAR (its classes go to target/classes), then compiles the app's manifest and
# resources with the AARs' res/ folders (Debian's aapt), writing R.java for com.sk.muffin and each
# library package, the resource APK for Robolectric, and Robolectric's test_config.properties.
# Usage: aapt.sh <dir-of-aar-files> <target-dir> <framework-res.apk>
set -euo pipefail
files=$(cd "$1" && pwd) target=$(cd "$2" && pwd) framework=$3
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
mkdir -p "$aars" "$target/classes"
for aar in "$files"/*.aar; do
  dir=$aars/$(basename "$aar" .aar)
  [ -d "$dir" ] && continue
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  # Debian's aapt refuses a re-declared framework attribute with a format, and the <id> tag
  [ -f "$dir/res/values/values.xml" ] && sed -i -E -e 's/<attr format="[^"]*" name="android:/<attr name="android:/' \
    -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' "$dir/res/values/values.xml"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
  done
done
res_args=(-S "$base/src/main/res")
packages=()
for dir in "$aars"/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$pkg")
  fi
done
mkdir -p "$target/generated-sources/r" "$target/assets" "$target/test-classes/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.sk.muffin
PROPS
