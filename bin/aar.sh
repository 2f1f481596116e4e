#!/usr/bin/env bash
# Builds what the Android SDK would: puts the classes of each AAR that Maven copied to
# target/aars on the class path (target/classes), links the app's res/ with theirs through
# Debian's aapt into target/app.ap_, writes the R of each library that reads one, and tells
# Robolectric where the linked resources lie. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

res=(-S src/main/res)
packages=()
for aar in "$t"/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" '*.class' -d "$t/classes"
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know the <id name="…"/> shorthand.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    # androidx.fragment's R is kept in src/main/java; a library whose R.txt is empty reads none.
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.fragment ]; then
        packages+=("$package")
    fi
done

aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -m -J "$t/generated-sources/r" -F "$t/app.ap_"
# The app's R is kept in src/main/java, with its numbers pinned in res/values/public.xml.
rm -r "$t/generated-sources/r/com/meldafen"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.meldafen.app
PROPS
