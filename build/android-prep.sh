#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, compiles the resources with aapt into one resources APK,
# generates the libraries' R classes and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt" "$T/android/assets"

# unpack <aar> <classes dir>: classes.jar and libs/*.jar go into the classes dir.
unpack() {
  local d="$T/aar/$(basename "$1" .aar)"
  mkdir -p "$d"
  unzip -qo "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  echo "$d"
}

res_args=()
packages=()
for aar in "$T"/aars/main/*.aar; do
  d=$(unpack "$aar" "$T/classes")
  if [ -d "$d/res" ]; then
    # aapt 1 rejects <id name="x"/> inside <resources>
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$T"/aars/test/*.aar; do
  unpack "$aar" "$T/test-classes" > /dev/null
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" \
  -J "$T/generated-sources/aapt" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$T/android/resources.ap_"
# The app's own R.java is checked in.
rm -f "$T/generated-sources/aapt/com/factory/testapp/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$T/android/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/$T/android/assets
android_custom_package=com.factory.testapp
PROPS
