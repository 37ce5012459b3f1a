#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs that Maven copied into
# target/aar, puts their classes into target/classes, and compiles the app's resources together
# with the AARs' resources with Debian's aapt into target/resources.ap_. The AndroidX R classes
# (their ids taken from that table) are compiled into target/classes; com.example.R stays the
# app's own src/main/java/com/example/R.java.
set -euo pipefail
t=$1
x=$t/aar-x
rm -rf "$x" "$t/r-src"
mkdir -p "$x" "$t/classes" "$t/r-src"
res=() pkgs=()
for a in "$t"/aar/*.aar; do
  d=$x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$t/classes"; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
# aapt 1 reads neither the <id name=".."/> shorthand nor API 31's android:lStar.
find "$x" -path '*/res/values*/*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
  -e '/<attr name="android:lStar"\/>/d' {} +
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  --custom-package com.example --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -J "$t/r-src" \
  --min-sdk-version 24 --target-sdk-version 35
rm "$t/r-src/com/example/R.java"
find "$t/r-src" -name R.java > "$t/r-src/files"
javac -nowarn -d "$t/classes" @"$t/r-src/files"
