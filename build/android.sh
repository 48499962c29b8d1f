#!/usr/bin/env bash
# Android build step (run by Maven in generate-sources): unzips the AARs that Maven copied to
# target/aar, puts their classes where javac and surefire see them, builds R and the resource
# package with Debian's aapt, generates the AIDL interfaces and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/generated-sources/aidl"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/generated-sources/aidl" "$T/test-classes/com/android/tools"
res=() assets=() pkgs=()
for aar in "$T"/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
    done
    # support-compat is there for its classes only (Iconify's widgets): its resources are androidx core's
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [[ $d != */support-compat-* ]]; then
        res+=(-S "$d/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        [ "$pkg" != androidx.cardview ] && pkgs+=("$pkg")
    fi
    [ -d "$d/assets" ] && assets+=(-A "$d/assets")
done
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
for f in src/main/aidl/com/fennovan/remote/*.aidl; do
    aidl -Isrc/main/aidl -o"$T/generated-sources/aidl" "$f"
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.fennovan
CONF
