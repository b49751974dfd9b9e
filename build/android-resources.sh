#!/usr/bin/env bash
# Does for this Maven build what Android's own build would: unpacks the AARs that
# dependency:copy-dependencies put in target/aar (main) and target/test-aar (tests), puts their
# classes on the class path (target/classes, target/test-classes), and runs Debian's aapt over the
# app's res/ and the AARs' res/. aapt writes R for the app and for every library package that has
# resources, and the resource APK that Robolectric reads (named in test_config.properties).
# com.ixrilio.android.R is committed with fixed ids (res/values/public.xml keeps them), so that
# package is not generated here.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=${AAPT_FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-unpacked" "$T/assets"
res_args=()
packages=()

unpack() {
    local aar=$1 classes=$2 dir
    dir="$T/aar-unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes"; fi
    for jar in "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads ids only in the older <item type="id"> form, and knows the framework's
        # attributes only up to API 29: androidx.core's styleable loses android:lStar (API 31).
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e '\#<attr name="android:lStar"/>#d' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}

for aar in "$T"/aar/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/test-aar/*.aar; do
    if [ -f "$aar" ]; then unpack "$aar" "$T/test-classes"; fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$T/resources.ap_"

# androidx.core reads the dropped android:lStar index; it reads lStar there instead.
find "$T/generated-sources/r" -name R.java -exec sed -i \
    's/^\(\s*\)public static final int ColorStateListItem_lStar *= *\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/$T/assets
android_resource_apk=$root/$T/resources.ap_
android_custom_package=garsatix.com.gp
PROPS
