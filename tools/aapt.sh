#!/bin/bash
# Android resources for a Maven build, with Debian's aapt v1. Run by exec-maven-plugin in
# generate-sources, after maven-dependency-plugin copied every AAR of the dependency set
# (all scopes) into target/aar-files. Usage: aapt.sh <basedir> <build directory>
#  1. unzips each AAR into target/aars/<artifact>-<version>/ and its classes.jar (+ libs/*.jar)
#     into target/classes, where javac and surefire see them (Maven leaves AARs off the class path);
#  2. compiles src/main/res + every AAR's res into R.java (target/generated-sources/r, one R per
#     library package whose R.txt is non-empty) and target/resources.ap_ (+ src/main/assets);
#  3. writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
set -euo pipefail
BASE=$1; T=$2
AARS=$T/aars
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # API 29; aapt can't read android-all
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then   # fresh machine: Debian's packages
    { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip; } >&2
  else
    echo "need: apt-get install -y aapt android-framework-res unzip" >&2; exit 1
  fi
fi

rm -rf "$AARS" "$T/generated-sources/r"
mkdir -p "$AARS" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res_args=(); pkgs=()
for a in "$T"/aar-files/*.aar; do
  d=$AARS/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt2-only syntax in AAR values that aapt v1 rejects ("Found tag id where item is expected")
{ grep -rlZ --include='*.xml' '<id ' "$AARS"/*/res 2>/dev/null || true; } \
  | xargs -0 -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'

assets=(); if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi
# The first -S wins: the app's res overrides the libraries'.
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
PROPS
