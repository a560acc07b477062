#!/usr/bin/env bash
# Gradle's Android part, for Maven: puts the AARs' classes on the class path, compiles all resources
# and assets with Debian's aapt into the apk that Robolectric reads, and writes the libraries' R classes.
set -eu
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/assets" "$T/lstar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/assets" "$T/lstar/res/values" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=(com.getcapacitor.android)
for a in "$T"/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
    done
    if [ -d "$d/res" ]; then
        # aapt v1 rejects <id name="..."/>
        grep -rl '<id name' "$d/res" | xargs -r sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g'
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done

# androidx.core uses android:lStar, which Debian's framework-res lacks: a tiny framework apk declares it.
echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > "$T/lstar/res/values/public.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FRAMEWORK" -F "$T/lstar.apk"

cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$CAP/res" "${res[@]}" \
    -A "$T/assets" -I "$FRAMEWORK" -I "$T/lstar.apk" -F "$T/resources.ap_" -J "$T/generated-sources/r" -m \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's R is src/main/java/.../R.java, its ids pinned by res/values/public.xml.
rm "$T/generated-sources/r/br/com/evvivia/motorista/R.java"

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=br.com.evvivia.motorista\n' \
    "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
