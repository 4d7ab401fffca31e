#!/usr/bin/env bash
# Puts the Android libraries (aar) into the Maven build and makes R with aapt, as ../shared/NOTES.md describes:
# each aar's classes.jar is unpacked into target/classes (test-only ones into target/test-classes), aapt makes
# R for the app and every library package from src/main/res and the libraries' res, with the resource apk that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for scope in main test; do
  out=$t/classes; [[ $scope == test ]] && out=$t/test-classes
  for a in "$t"/aars/$scope/*.aar; do
    [[ -e $a ]] || continue
    d=$t/aar/$(basename "$a" .aar)
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    [[ -f $d/classes.jar ]] && unzip -qo "$d/classes.jar" -d "$out"
    if [[ $scope == main && -d $d/res ]]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
assets=()
[[ -d src/main/assets ]] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
  "${res[@]}" "${assets[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.ap_"
{
  echo "android_resource_apk=$t/app.ap_"
  echo "android_merged_manifest=$root/src/main/AndroidManifest.xml"
  [[ -d src/main/assets ]] && echo "android_merged_assets=$root/src/main/assets"
  true
} > "$t/test-classes/com/android/tools/test_config.properties"
