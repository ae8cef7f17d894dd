#!/bin/sh
# Unpacks the AARs onto the class path and makes R and the resource apk with aapt.
set -e
t=target
res=""
packages=""
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for aar in $t/aars/main/*.aar $t/aars/test/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    case "$aar" in
        */main/*) classes=$t/classes ;;
        *) classes=$t/test-classes ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes -x 'META-INF/*'
    if [ $classes = $t/classes ] && [ -n "$(ls "$dir/res" 2>/dev/null)" ]; then
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    --extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_
echo "android_resource_apk=$(pwd)/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
