#!/usr/bin/env bash
# Pasul de resurse al build-ului, chemat de pom.xml (generate-sources): despachetează AAR-urile
# copiate de Maven și le pune clasele pe class path, leagă resursele cu aapt-ul lui Debian
# (R-urile bibliotecilor și ale lui Capacitor, pachetul app.ap_) și scrie ce citește Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/assets" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
pachete=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  # Bibliotecile de test ale lui Robolectric (androidx.test) merg doar pe class path-ul testelor.
  case $d in */monitor-*|*/espresso-*) cls=$t/test-classes; test=1 ;; *) cls=$t/classes; test= ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$cls" -x 'META-INF/*'
  done
  if [ -z "$test" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt (API 29) nu știe android:lStar (API 31) nici <id name=…/> (doar aapt2).
    sed -i -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' "$d"/res/values/values.xml 2>/dev/null || true
    res+=(-S "$d/res")
    pachete+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pachete" -J "$t/generated-sources/r" -F "$t/app.ap_"
# R.java din src/main/java rămâne singura clasă R a aplicației.
rm -f "$t/generated-sources/r/ro/zaltemex/app/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=ro.zaltemex.app
PROP
