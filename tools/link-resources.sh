#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks each AAR's classes onto the class path, links the
# app's, Capacitor's and the AARs' resources with Debian's aapt2 into target/resources.apk for
# Robolectric, and writes the R classes of the library packages. The app keeps its own R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-x" "$t/flat" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/flat" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
pkgs=com.getcapacitor.android
libs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  d="$t/aar-x/$name"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -s "$d/R.txt" ]; then
    pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
  if [ -d "$d/res" ]; then
    aapt2 compile --dir "$d/res" -o "$t/flat/$name.zip"
    libs+=("$t/flat/$name.zip")
  fi
done
aapt2 compile --dir "$cap/res" -o "$t/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  --stable-ids src/main/stable-ids.txt -A "$cap/assets" \
  --java "$t/generated-sources/r" --extra-packages "$pkgs" \
  -o "$t/resources.apk" "${libs[@]}" -R "$t/flat/capacitor.zip" -R "$t/flat/app.zip"
# src/main/java/com/cydeno/mykey/R.java is the app's R class.
rm "$t/generated-sources/r/com/cydeno/mykey/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cydeno.mykey
PROPS
