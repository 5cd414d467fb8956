#!/usr/bin/env bash
# Puts the AARs' classes on the classpath and compiles the resources with Debian's aapt into the
# resource apk that Robolectric reads, with the R classes of every library.
# Usage: android-resources.sh <target directory>
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1
work=$target/android
rm -rf "$work"
mkdir -p "$work/aar" "$work/assets" "$work/r" "$target/classes" "$target/test-classes"

resources=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/aar/$name
  unzip -q -o "$aar" -d "$dir"
  # Test-only AARs go to the test classes, the app's to its own.
  classes=$target/test-classes
  [ -f "$target/aar/main/$name.aar" ] && classes=$target/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'
  done
  if [ -d "$dir/res" ]; then
    # This aapt knows neither <id name="x"/> nor API 31's android:lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    resources+=(-S "$dir/res")
  fi
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$work/assets/"
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# Attributes newer than this aapt's framework (API 29) stay in the real manifest only.
mkdir -p "$work/manifest"
sed -E 's# android:dataExtractionRules="[^"]*"##' "$root/src/main/AndroidManifest.xml" > "$work/manifest/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay \
  -M "$work/manifest/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${resources[@]}" -A "$work/assets" -J "$work/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$work/resources.ap_"

# The app's R is committed in src/main/java; the libraries' R classes are compiled here.
rm -f "$work/r/com/velneria/speech/R.java"
find "$work/r" -name R.java > "$work/r.list"
javac -nowarn -d "$target/classes" @"$work/r.list"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$work/manifest/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_custom_package=com.velneria.speech
EOF
