#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class paths, runs aapt (R sources and resources.ap_) and writes
# Robolectric's test_config.properties. Arguments: project dir, build dir, framework-res.apk.
set -e
base=$1; target=$2; framework=$3
cd "$target"
mkdir -p classes test-aar-classes generated-sources/r test-classes/com/android/tools
res=; pkgs=
for a in aars/*.aar; do
  d=aars/$(basename "$a" .aar); rm -rf "$d"; unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
# Test-only AARs (androidx.test) get their own folder: surefire scans test-classes.
for a in test-aars/*.aar; do
  d=test-aars/$(basename "$a" .aar); rm -rf "$d"; unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d test-aar-classes -x 'META-INF/*'; fi
done
aapt package -f -m --auto-add-overlay -J generated-sources/r -F resources.ap_ \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  -I "$framework" --extra-packages "${pkgs#:}"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$target/resources.ap_" "$base/src/main/AndroidManifest.xml" \
  > test-classes/com/android/tools/test_config.properties
