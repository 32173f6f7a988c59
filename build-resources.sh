#!/usr/bin/env bash
# Compiles the Android resources with Debian's aapt for the Maven build (run in generate-resources).
# Unpacks each AAR that maven-dependency-plugin copied: its classes go onto the class path (the build's
# classes folder), its res/ into aapt beside src/main/res. Writes the resource apk, the AndroidX R classes
# and the test_config.properties that Robolectric reads. The project's own R.java (src/main/java) stays.
set -euo pipefail
build="$1"
cd "$(dirname "$0")"
unpacked="$build/aars-unpacked"
gen="$build/generated-sources/r"
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$build/classes" "$build/test-classes/com/android/tools"

res_dirs=()
packages=()
for aar in "$build"/aars/*.aar; do
    dir="$unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$build/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # The old aapt reads neither <id name=""/> nor android:lStar (API 31, newer than framework-res).
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e '/android:lStar/d' {} +
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$build/resources.ap_" -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f "$gen/com/zaldevel/keyboard/R.java"

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zaldevel.keyboard
PROPS
