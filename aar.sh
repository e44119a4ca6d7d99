#!/usr/bin/env bash
# Build step run by Maven (pom.xml): unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class path (test-only AARs on the test class path) and makes their R classes with
# aapt, together with the app's own resources and assets in target/resources.ap_ for Robolectric.
set -euo pipefail
shopt -s nullglob
t=target
rm -rf $t/aar/x $t/aar/res $t/generated-sources/r
mkdir -p $t/aar/x $t/aar/res $t/classes $t/test-classes $t/generated-sources/r
packages=()
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/x/$name
  unzip -qo "$aar" -d "$dir"
  out=$t/test-classes
  if [ -f "$t/aar/main/$name.aar" ]; then
    out=$t/classes
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    # Each AAR has its own values/values.xml: those files get the AAR's name in front.
    for f in "$dir"/res/*/*; do
      folder=$(basename "$(dirname "$f")")
      mkdir -p "$t/aar/res/$folder"
      case "$folder" in values*) cp "$f" "$t/aar/res/$folder/${name//[^a-z0-9]/_}_$(basename "$f")" ;; *) cp "$f" "$t/aar/res/$folder/" ;; esac
    done
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
done
# Debian's aapt reads neither <id name="x"/> in values nor android:lStar (API 31).
find $t/aar/res -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -S $t/aar/res --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
  -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
# The committed R classes stay.
rm -rf $t/generated-sources/r/kr/co/daltezo/exifcamera $t/generated-sources/r/androidx/viewpager
