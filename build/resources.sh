#!/usr/bin/env bash
# Packages the app's resources and assets with Debian's aapt, as an APK build would:
# unpacks the AndroidX AARs that Maven copied to target/aars (classes to the class folders,
# res/ to a copy aapt v1 can read), merges the assets with qrcode.min.js from the webjar,
# and writes target/telnetlite.ap_ plus the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aarres $T/generated-sources/r $T/merged-assets $T/gen
mkdir -p $T/classes $T/test-classes $T/aarres $T/generated-sources/r $T/merged-assets $T/gen
ress=()
pkgs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aarres/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  # androidx.test:monitor is a test library; the others ship with the app
  out=$T/classes
  case "$name" in monitor-*) out=$T/test-classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    ress+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
cp -r src/main/assets/. $T/merged-assets/
find $T/webjar -name qrcode.min.js -exec cp {} $T/merged-assets/ \;
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J $T/gen -M src/main/AndroidManifest.xml -S src/main/res "${ress[@]}" \
  --auto-add-overlay ${extra:+--extra-packages "$extra"} -A $T/merged-assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/telnetlite.ap_
# the app's own R.java stays in src/main/java with its numbers
cp -r $T/gen/. $T/generated-sources/r/
rm -f $T/generated-sources/r/dk/zalnonia/telnetlite/R.java
cp src/main/AndroidManifest.xml $T/AndroidManifest.xml
