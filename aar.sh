#!/bin/sh
# Run by the build: puts the AARs' classes in target/classes, makes R and the resource table
# from src/main/res and the AARs' resources, and tells Robolectric where they are.
set -e
cd target
res="-S ../src/main/res" pkgs=
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  [ ! -f "$d/res/values/values.xml" ] || sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p r classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_ --extra-packages "${pkgs#:}"
javac -nowarn -d classes $(find r -name R.java)
printf 'android_merged_manifest=%s/../src/main/AndroidManifest.xml\nandroid_resource_apk=%s/resources.ap_\nandroid_custom_package=com.garrator\n' \
  "$PWD" "$PWD" > classes/com/android/tools/test_config.properties
