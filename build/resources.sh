#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts every support-library AAR's classes on the
# class path (the test-only ones in target/test-aar-classes), makes R and the resources apk with
# Debian's aapt, and writes Robolectric's config.
#   $1  the framework-res.apk that aapt links against
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets $t/aar-x

unpack() { # $1 aar, $2 folder for its classes
  local dir=$t/aar-x/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}

res=(); packages=()
while IFS= read -r aar; do
  unpack "$aar" $t/classes
  dir=$t/aar-x/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done < <(find $t/aar/main -name '*.aar' | sort)

while IFS= read -r aar; do
  [ -n "$(find $t/aar/main -name "$(basename "$aar")")" ] || unpack "$aar" $t/test-aar-classes
done < <(find $t/aar/test -name '*.aar' | sort)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" -A $t/assets -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# Small real APKs for the tests, read by getPackageArchiveInfo: manifest, version name, file.
mkdir -p $t/test-apks
for apk in notes:2.1 notes:1.0 maps:3.0; do
  aapt package -f -M src/test/apks/${apk%%:*}/AndroidManifest.xml -S src/test/apks/res -I "$framework" \
    --version-name ${apk#*:} -F $t/test-apks/${apk%%:*}-${apk#*:}.apk
done

here=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<CONFIG
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_assets=$here/$t/assets
android_resource_apk=$here/$t/resources.ap_
android_custom_package=com.lorronor.restore.backuppro
CONFIG
