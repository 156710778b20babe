#!/usr/bin/env bash
# What Maven can't do itself: fetch Capacitor's Android library from npm, put the AARs' classes on
# the class path, and link all resources with Debian's aapt into R classes and a resource apk.
set -e
cd "$(dirname "$0")"
t=$PWD/target
if [ ! -d "$t/capacitor" ]; then
    mkdir -p "$t/capacitor"
    (cd "$t" && npm pack -q "@capacitor/android@$1" >/dev/null)
    tar xzf "$t/capacitor-android-$1.tgz" -C "$t/capacitor" --strip-components=2 package/capacitor
fi
res=(-S src/main/res -S "$t/capacitor/src/main/res")
pkgs=com.getcapacitor.android
for a in "$t"/aar/*.aar; do
    d=$t/aars/$(basename "$a" .aar) out=$t/classes
    # Robolectric's own AAR belongs to the tests only
    case $a in *monitor* | *espresso*) out=$t/test-classes ;; esac
    rm -rf "$d" && mkdir -p "$d" "$out" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    if [ -d "$d/res" ]; then
        # aapt 10 rejects <id name="x"/>
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
rm -rf "$t/assets" "$t/r" && mkdir -p "$t/assets" "$t/r"
cp -r src/main/assets/. "$t/capacitor/src/main/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
    -J "$t/r" --extra-packages "$pkgs" -F "$t/resources.ap_"
# The app's R.java is hand-written; aapt's copy of it would clash
rm "$t/r/com/drabevel/app/R.java"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.drabevel.app
END
