#!/usr/bin/env bash
# Called by the pom in generate-sources, with the build folder as its argument.
# Unpacks the AndroidX AARs' classes onto the class path, links the app's and the libraries' resources with
# Debian's aapt into one resource package, writes the libraries' R classes (the app's own R.java is committed),
# and tells Robolectric where the resource package and the manifest are.
set -euo pipefail
out=$(cd "$1" && pwd)
top=$(pwd)
rm -rf "$out/aar" "$out/r-gen"
mkdir -p "$out/aar" "$out/r-gen" "$out/classes" "$out/test-classes/com/android/tools"
res=()
pkgs=()
for aar in "$out"/aars/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  # Some AARs hold an empty classes.jar: unzip's 11 (nothing matched) is not an error.
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$out/classes" || [ $? = 11 ]; }
  done
  if [ -d "$dir/res" ]; then
    # aapt 10 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/dralenex.ap_" -J "$out/r-gen" --extra-packages "$extra"
rm "$out/r-gen/com/dralenex/android/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/dralenex.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.dralenex.android
PROPS
