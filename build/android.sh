#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res/ for aapt) and
# makes R and the resource package (.ap_) with Debian's aapt; writes the
# Robolectric config that points at them.
# Usage: build/android.sh <build dir> <framework-res.apk>
set -euo pipefail
out=$1
framework=$2
root=$(pwd)
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res_args=()
packages=com.lenovo.spacedeskmodule
for aar in "$out"/aars/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*'
  done
  [ -d "$dir/res" ] || continue
  rm -rf "$dir"/res/*-v3[1-9]* "$dir"/res/*-v[4-9][0-9]*
  # old aapt: ids as items; android:lStar (API 31) is not in its framework, core's own lStar
  # stands in for it (R gets the android_lStar index below)
  find "$dir/res" -path '*/values*' -name '*.xml' -exec \
    sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  res_args+=(-S "$dir/res")
  # play core-common's R is the checked-in one (its id is kept)
  [ "$package" = com.google.android.play.corecommon ] && continue
  packages="$packages:$package"
done
aapt package -f -m -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" --auto-add-overlay --extra-packages "$packages" \
  -I "$framework" -F "$out/app.ap_"
grep -rl 'ColorStateListItem_lStar' "$out/generated-sources/r" | xargs -r sed -i -E \
  's/^([[:space:]]*public static (final )?int )ColorStateListItem_lStar([[:space:]]*=[[:space:]]*[0-9]+;)/&\n\1ColorStateListItem_android_lStar\3/'
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(cd "$out" && pwd)/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.talraro.unitelavie
PROPS
