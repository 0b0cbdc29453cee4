#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AAR dependencies that Maven copied to
# target/aars (main ones into target/classes, test-only ones into target/test-classes), merges
# their res with the app's through Debian's aapt into target/aapt/resources.ap_ with the
# libraries' R classes, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/aapt" "$T/generated-sources/aapt"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar" "$T/aapt/assets" "$T/generated-sources/aapt"
packages=()
resargs=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  out=$T/test-classes
  [ -e "$T/aars/main/$name.aar" ] && out=$T/classes
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt v1 knows no attribute newer than API 29 and no <id name=…/> shorthand.
    find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    resargs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${resargs[@]}" \
  -A "$T/aapt/assets" --extra-packages "$extra" -J "$T/generated-sources/aapt" -F "$T/aapt/resources.ap_"
# The committed R.java stays; res/values/public.xml gives its resources the same ids.
rm -f "$T/generated-sources/aapt/com/prirevo/app/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/aapt/resources.ap_
android_merged_assets=$T/aapt/assets
android_custom_package=com.prirevo.app
PROPS
