#!/usr/bin/env bash
# Prepares what Maven alone cannot: Capacitor's Android sources (npm), the AndroidX
# libraries' classes and resources out of their AARs, R classes and the resource apk
# (Debian's aapt), and Robolectric's test_config.properties. Everything goes to target/android.
set -euo pipefail
cd "$(dirname "$0")"
OUT=target/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$OUT"
mkdir -p "$OUT"/{capacitor,aar,classes,res,r,assets,test-config/com/android/tools}

# Capacitor, the host library, is served only as an npm package.
(cd "$OUT" && npm pack --silent @capacitor/android@7.6.10 >/dev/null && tar -xzf capacitor-android-*.tgz -C capacitor --strip-components=1)
mv "$OUT/capacitor/capacitor/src" "$OUT/capacitor/src"
CAP="$OUT/capacitor/src/main"
cp -r "$CAP/assets/." "$OUT/assets/"
cp -r src/main/assets/. "$OUT/assets/" 2>/dev/null || true

# The libraries, AARs and jars, flat and one version each.
mvn -q -B -P android-libraries dependency:copy-dependencies -DincludeScope=compile \
  -DexcludeGroupIds=org.robolectric,junit,org.hamcrest -DoutputDirectory="$OUT/aar"
# Robolectric's own AARs (androidx.test), which Maven keeps off the test class path.
mvn -q -B dependency:copy-dependencies -DincludeTypes=aar -DincludeGroupIds=androidx.test \
  -DoutputDirectory="$OUT/aar"

mvn -q -B dependency:copy -Dartifact=org.robolectric:android-all:16-robolectric-13921718-2 \
  -Dmdep.stripVersion=true -DoutputDirectory="$OUT"
mv "$OUT/android-all.jar" "$OUT/android-36.jar"

RES_ARGS=()
for lib in "$OUT"/aar/*; do
  name=$(basename "$lib")
  case "$lib" in
    *.jar) (cd "$OUT/classes" && unzip -qo "../aar/$name") ;;
    *.aar)
      dir="$OUT/res/${name%.aar}"
      mkdir -p "$dir"
      unzip -qo "$lib" 'classes.jar' 'res/*' -d "$dir" 2>/dev/null || true
      [ -f "$dir/classes.jar" ] && (cd "$OUT/classes" && unzip -qo "../res/${name%.aar}/classes.jar")
      if [ -d "$dir/res" ]; then RES_ARGS+=(-S "$dir/res"); fi ;;
  esac
done
mkdir -p "$OUT/res/capacitor" && cp -r "$CAP/res" "$OUT/res/capacitor/res"
RES_ARGS+=(-S "$OUT/res/capacitor/res")

# That framework-res is API 29: drop android:lStar and write ids the old way.
find "$OUT/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"/d' -e '/android:lStar=/d' -e 's/android:lStar="[^"]*"//g'

rm -rf "$OUT/classes/META-INF"
jar cf "$OUT/libs.jar" -C "$OUT/classes" .
rm -rf "$OUT/classes"

aapt package -f -m --auto-add-overlay -J "$OUT/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES_ARGS[@]}" -A "$OUT/assets" -I "$FRAMEWORK" -F "$OUT/resources.ap_" \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:androidx.work:com.getcapacitor.android

ABS=$(pwd)
cat > "$OUT/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ABS/src/main/AndroidManifest.xml
android_resource_apk=$ABS/$OUT/resources.ap_
android_merged_assets=$ABS/$OUT/assets
android_custom_package=com.syrolio.mobile
EOF
