#!/usr/bin/env bash
# Run by the Maven build (generate-sources) in target/: unpacks the AARs that
# dependency:copy-dependencies put in aar-files/, puts their classes on the class path, and links
# every res folder with the app's by Debian's aapt, which writes the R classes. The committed
# org/dradeza/maptruth/R.java is kept: res/values/public.xml pins its numbers.
set -e
base=$1
mkdir -p aar classes test-classes generated-sources/r
for f in aar-files/*.aar; do
  n=$(basename "$f" .aar)
  rm -rf "aar/$n"
  unzip -qo "$f" -d "aar/$n"
done
res=()
pk=()
for d in aar/*; do
  if [ -f "$d/classes.jar" ]; then
    # androidx.test's monitor comes with Robolectric, for the tests only.
    if [ "$(basename "$d")" = monitor ]; then out=test-classes; else out=classes; fi
    unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pk+=("$p"); fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" -I framework-14.jar -J generated-sources/r -F maptruth.ap_ \
  --extra-packages "$(IFS=:; echo "${pk[*]}")"
rm -f generated-sources/r/org/dradeza/maptruth/R.java
