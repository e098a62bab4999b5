#!/usr/bin/env bash
# Unpacks each AAR in target/aar (classes.jar onto the class path, res/ for aapt) and runs aapt over the
# app's res/ and the AARs' res/ to make R (app and library packages) and target/resources.ap_.
set -euo pipefail
extra_packages=$1
cd "$(dirname "$0")/.."
mkdir -p target/classes target/test-classes target/generated-sources/r
res_args=(-S src/main/res)
for aar in target/aar/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        case $(basename "$aar") in
            *.monitor-*|*.espresso-*) dest=target/test-classes ;;
            *) dest=target/classes ;;
        esac
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra_packages" -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -J target/generated-sources/r -F target/resources.ap_
