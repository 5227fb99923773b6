#!/bin/bash
# Run by exec-maven-plugin in generate-sources (after dependency:copy-dependencies).
# 1) unzips each AAR, puts its classes.jar content into target/classes (test AARs: target/test-classes)
# 2) builds, in ONE aapt run, the resource table Robolectric loads (target/robo/resources.ap_) and
#    the R classes of the app and of every AAR (target/generated-sources/r), so the ids match.
set -euo pipefail
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=target; GEN=$T/generated-sources/r; OUT=$T/robo; FIX=$T/aar-res-fixed
rm -rf "$T/aar" "$GEN" "$OUT" "$FIX"; mkdir -p "$GEN" "$OUT" "$FIX" $T/classes $T/test-classes

for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for f in $T/aar-files/$scope/*.aar; do
    d=$T/aar/$scope/$(basename "$f" .aar); mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -d "$dest"   # keep META-INF/*.kotlin_module: kotlinc needs them for top-level funs
    done
  done
done

RES=(-S src/main/res)          # app first: leftmost -S wins on duplicates
PKGS=()
for d in $T/aar/main/*/ $T/aar/test/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # a library needs a generated R class if its R.txt lists any symbol
  if [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi
  if [ -d "$d/res" ]; then
    # Debian's framework-res.apk is API 29: drop references to newer framework attrs
    # (android:lStar, API 31, used by androidx.core's ColorStateListItem styleable).
    name=$(basename "$d"); cp -r "$d/res" "$FIX/$name"
    { grep -rl 'android:lStar' "$FIX/$name" || true; } | xargs -r sed -i '/<attr name="android:lStar"\/>/d'
    # aapt2-only syntax <id name="x"/> -> aapt1 syntax <item type="id" name="x"/>
    find "$FIX/$name" -name '*.xml' -path '*/values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    RES+=(-S "$FIX/$name")
  fi
done

# merged manifest for tests = app manifest + what ui-test-manifest contributes
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  src/main/AndroidManifest.xml > "$OUT/AndroidManifest.xml"

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" "${RES[@]}" -A src/main/assets -I "$FW" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_"
echo "aapt: ${#PKGS[@]} library R classes, $(( ${#RES[@]} / 2 )) res dirs -> $OUT/resources.ap_"
