#!/usr/bin/env bash
# Unzips the AARs' classes into target/classes and makes every R class and the resource table with
# Debian's aapt (run by Maven in generate-sources; see README).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/res-staged" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/res-staged" "$T/generated-sources/aapt" "$T/classes/com/android/tools"

res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
  if [ -d "$dir/res" ]; then
    staged="$T/res-staged/$name"
    mkdir -p "$staged"
    for folder in "$dir"/res/*/; do
      [ -d "$folder" ] || continue
      f=$(basename "$folder")
      # aapt and the API 29 framework do not know folders qualified -v30 and higher.
      if [[ "$f" =~ -v([0-9]+) ]] && [ "${BASH_REMATCH[1]}" -ge 30 ]; then continue; fi
      cp -r "$folder" "$staged/$f"
    done
    find "$staged" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#\s*android:lStar="[^"]*"##g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S "$staged")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_" \
  --extra-packages "$extra"

# The app keeps its own R.java (public.xml pins the same ids).
rm -f "$T/generated-sources/aapt/dev/calnonex/offleash/R.java"
# android:lStar was stripped above; library bytecode still reads this field.
find "$T/generated-sources/aapt" -name R.java -exec sed -i -E \
  's#(public static (final )?int ColorStateListItem_lStar ?= ?([0-9x]+);)#\1 public static final int ColorStateListItem_android_lStar = \3;#' {} +

cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=dev.calnonex.offleash
EOF
