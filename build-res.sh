#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied
# every AAR (transitive ones too) to target/aar/ (test-scope ones to target/aar-test/).
# 1. puts each AAR's classes.jar (and libs/*.jar) on the class path by unzipping it into
#    target/classes (main) or target/test-classes (test-only AARs);
# 2. runs aapt over src/main/res + every library res/ -> R.java for the app package and for
#    each library package that has resources, plus the resource APK Robolectric loads;
# 3. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
APP_PKG=net.cydelia.kwaitcaller
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(); pkgs=()
for f in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  [ -f "$f" ] && rm -rf "${f%.aar}" && unzip -qo "$f" -d "${f%.aar}"
done
unjar() { unzip -qo "$1" -d "$2"; }
for d in "$T"/aar/*/; do
  [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$T/classes"; done
  if [ -s "$d/R.txt" ]; then                     # library with resources
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
for d in "$T"/aar-test/*/; do
  [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$T/test-classes"
done
extra=$(printf "%s\n" "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
