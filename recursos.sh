#!/usr/bin/env bash
# Builds the app's resources the way the Android build would, with Debian's aapt (Android 10's):
#  - the classes of every AAR (target/aar, copied there by maven-dependency-plugin) go into
#    target/classes, as they would go into the APK, and those of the tests' own AARs
#    (target/aar-teste) into target/test-classes;
#  - src/main/res and the AARs' res/ become one resource package, target/recursos.apk, with the
#    ids that src/main/java/stfu/android/R.java gives (res/values/public.xml pins them);
#  - the AARs' R classes go to target/generated-sources/r (the app's own R is the committed one);
#  - Robolectric finds that package through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
alvo=target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$alvo/aar-x" "$alvo/generated-sources/r"
mkdir -p "$alvo/aar-x" "$alvo/classes" "$alvo/generated-sources/r" "$alvo/test-classes/com/android/tools"

pacotes=()
fontes=(-S src/main/res)
for aar in "$alvo"/aar/*.aar; do
  nome=$(basename "$aar" .aar)
  dir="$alvo/aar-x/$nome"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$alvo/classes"
  done
  pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # What this aapt cannot read: qualifiers from -v30 on, android:lStar, and <id name="x"/>.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -exec sed -i \
      -e '/android:lStar/d' \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    fontes+=(-S "$dir/res")
  fi
done

# This aapt (Android 10) does not know foregroundServiceType="specialUse" (API 34): its copy of the
# manifest goes without it; Robolectric reads the manifest itself.
sed '/android:foregroundServiceType=/d' src/main/AndroidManifest.xml > "$alvo/aar-x/AndroidManifest.xml"
# The AARs that only the tests use: their classes, for the tests alone.
for aar in "$alvo"/aar-teste/*.aar; do
  [ -f "$alvo/aar/$(basename "$aar")" ] && continue
  dir="$alvo/aar-x/teste-$(basename "$aar" .aar)"
  unzip -q -o "$aar" classes.jar -d "$dir"
  unzip -q -o "$dir/classes.jar" -d "$alvo/test-classes"
done

extras=$(printf '%s\n' "${pacotes[@]}" | sort -u | paste -sd: -)
aapt package -f --auto-add-overlay \
  -M "$alvo/aar-x/AndroidManifest.xml" "${fontes[@]}" -I "$framework" \
  -F "$alvo/recursos.apk" -m -J "$alvo/generated-sources/r" \
  --custom-package stfu.android --extra-packages "$extras"
rm -f "$alvo/generated-sources/r/stfu/android/R.java"

cat > "$alvo/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$alvo/recursos.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=stfu.android
EOF
