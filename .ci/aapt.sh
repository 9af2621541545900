#!/usr/bin/env bash
# Unpacks the support library's AARs and makes R and the resource package with Debian's aapt.
set -euo pipefail
framework="$1"
cd "$(dirname "$0")/.."
mkdir -p target/classes target/test-classes target/generated-sources/r
for aar in target/aar/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "target/aar/$name" && unzip -qo "$aar" -d "target/aar/$name"
    into=target/classes
    [ "$name" = monitor ] && into=target/test-classes
    [ -f "target/aar/$name/classes.jar" ] && unzip -qo "target/aar/$name/classes.jar" -d "$into" -x 'META-INF/*'
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview \
    -M src/main/AndroidManifest.xml -S src/main/res \
    -S target/aar/appcompat-v7/res -S target/aar/support-compat/res -S target/aar/recyclerview-v7/res \
    "${assets[@]}" -I "$framework" -J target/generated-sources/r -F target/resources.ap_
