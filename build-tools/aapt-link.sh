#!/usr/bin/env bash
# Turns the AARs copied by maven-dependency-plugin into something javac/Robolectric can use:
#  - classes.jar (+ libs/*.jar) of every AAR  -> target/classes
#  - res/ of every AAR, made digestible for aapt v1 (API 29 framework) -> target/aar-res/NN-name
#  - aapt package (app res first, then libraries in NN order) -> target/resources.ap_ + R.java for all packages
#  - target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
T=$ROOT/target
AAR=$T/aar
EXPLODED=$T/aar-exploded
RES=$T/aar-res
GEN=$T/generated-sources/r
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$EXPLODED" "$RES" "$GEN"
mkdir -p "$EXPLODED" "$RES" "$GEN" "$T/classes" "$T/assets"

extra_packages=()
res_args=()
for aar in "$AAR"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$EXPLODED/$name
  mkdir -p "$dir"
  (cd "$dir" && unzip -qo "$aar")
  # classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$T/classes" && unzip -qo "$jar" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ])
  done
  # R.java package (only libraries that have resources/R symbols)
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    extra_packages+=("$pkg")
  fi
  # resources
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    mkdir -p "$RES/$name"
    for q in "$dir"/res/*; do
      qn=$(basename "$q")
      # aapt v1 + API-29 framework: skip configurations for API 30+
      if [[ $qn =~ -v([0-9]+)(-|$) ]] && (( BASH_REMATCH[1] > 29 )); then continue; fi
      cp -r "$q" "$RES/$name/"
    done
    res_args+=(-S "$RES/$name")
  fi
done

# --- make aapt2-era values digestible for aapt v1 ---
# 1) <macro name="x">value</macro> (aapt2 only): inline @macro/x references, then drop the macro definitions
macros=$T/macros.sed
: > "$macros"
grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$RES" 2>/dev/null \
  | sed -E 's|<macro name="([^"]+)">([^<]*)</macro>|s#@macro/\1([^A-Za-z0-9_.]\|$)#\2\\1#g|' >> "$macros" || true
find "$RES" -name '*.xml' -print0 | xargs -0 sed -i -E \
  -e 's|<id name="([^"]+)"\s*/>|<item type="id" name="\1"/>|g' \
  -e 's|<macro name="[^"]+">[^<]*</macro>||g' \
  -e 's|<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>|<item name="\1" type="dimen">\2</item>|g' \
  -e 's|<attr format="[^"]*" name="(android:[^"]+)"|<attr name="\1"|g' \
  -e 's|<attr name="(android:[^"]+)" format="[^"]*"|<attr name="\1"|g'
# 2) android:lStar (API 31) is unknown to the API-29 framework: drop it from declare-styleables
#    (R.java is patched below so that X_android_lStar still exists, aliased to X_lStar)
find "$RES" -name '*.xml' -print0 | xargs -0 sed -i -E '/<attr name="android:lStar"\s*\/>/d; /<item name="android:lStar">/d'
# 3) aapt v1 wants ids created before use; aapt2 resolves forward @id/ refs (material layouts use them)
find "$RES" -path '*/values*' -prune -o -name '*.xml' -print0 | xargs -0 sed -i -E 's|"@id/|"@+id/|g'
if [ -s "$macros" ]; then
  find "$RES" -name '*.xml' -print0 | xargs -0 grep -l '@macro/' | xargs -r sed -i -E -f "$macros"
fi

# test-only AARs (androidx.test:monitor etc. needed by Robolectric): classes only, into target/test-classes
mkdir -p "$T/test-classes"
for aar in "$AAR"/test/*.aar; do
  [ -f "$aar" ] || continue
  dir=$EXPLODED/test/$(basename "$aar" .aar); mkdir -p "$dir"
  (cd "$dir" && unzip -qo "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$T/test-classes" && unzip -qo "$jar" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ])
  done
done

( IFS=:; echo "extra packages: ${extra_packages[*]}" )
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -S "$ROOT/src/main/res" "${res_args[@]}" \
  -A "$T/assets" \
  --extra-packages "$(IFS=:; echo "${extra_packages[*]}")" \
  -F "$T/resources.ap_" \
  -J "$GEN"

# library code reads R.styleable.ColorStateListItem_android_lStar: alias it to the app-namespace lStar index
find "$GEN" -name R.java -print0 | xargs -0 sed -i -E \
  's|^(\s*public static final int )([A-Za-z0-9_]+)_lStar(\s*=\s*[0-9]+;)|&\n\1\2_android_lStar\3|'

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_resources=$ROOT/src/main/res
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.zallerex.ble
PROPS
echo "aapt-link: $(ls "$AAR"/*.aar | wc -l) AARs, R.java for $(( ${#extra_packages[@]} + 1 )) packages -> $T/resources.ap_"
