#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources): explodes the AARs that dependency:copy-dependencies
# put in target/aar/<scope>/ and unpacks their classes into the class folders, then makes R and
# target/resources.ap_ with Debian's aapt and the AIDL interfaces with Debian's aidl.
# Arguments: the build folder (target) and framework-res.apk.
set -e
T=$1
X=$T/aar-x
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/generated-sources/aidl"
for scope in compile test; do
  [ "$scope" = compile ] && out=$T/classes || out=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$X/$scope/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then (cd "$out" && jar xf "$dir/classes.jar"); fi
  done
done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$X/compile/com.android.support.recyclerview-v7/res" \
  -S "$X/compile/com.android.support.support-compat/res" \
  -A src/main/assets -I "$2" \
  -J "$T/generated-sources/r" --custom-package com.brinedor.weather.widget \
  --extra-packages android.support.v7.recyclerview:android.support.compat \
  -F "$T/resources.ap_"

aidl --lang=java -I src/main/aidl -o "$T/generated-sources/aidl" $(find src/main/aidl -name '*.aidl')
