#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml), with the running JDK's home as $1.
# Puts the AARs' classes on the class path (target/classes), makes R and the resource package with
# Debian's aapt, builds native-lib with gcc, and writes the config through which Robolectric finds
# the app's resources, manifest and assets.
set -euo pipefail
jdk=$1
top=$(pwd)
out=$top/target
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/native" "$out/test-classes/com/android/tools"

res=() packages=()
for file in "$out"/aars/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && mkdir "$aar" && (cd "$aar" && "$jdk/bin/jar" xf "$file")
  [ -f "$aar/classes.jar" ] && (cd "$out/classes" && "$jdk/bin/jar" xf "$aar/classes.jar")
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
rm -rf "$out/classes/META-INF"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/app.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"

gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" src/main/cpp/native-lib.c \
  -o "$out/native/libnative-lib.so"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/app.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.beltalia.emissentry.app
PROPS
