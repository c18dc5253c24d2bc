#!/usr/bin/env bash
# Called by the build (pom.xml, maven-antrun-plugin) from the project's root.
#   main FRAMEWORK_RES: unzips each support-library AAR that Maven copied into target/aars, puts its
#       classes into target/classes, and runs aapt once over the app's and the AARs' resources:
#       R classes into target/generated-sources/r, the resource apk into target/resources.ap_.
#   test: puts the classes of the test-scope AARs (target/test-aars) into target/test-classes.
set -euo pipefail

unpack() { # unpack AAR_DIR CLASSES_DIR: unzips each AAR and its jars, prints each unzipped folder
    local aar dir jar
    for aar in $(find "$1" -name '*.aar' | sort); do
        dir="target/aar-unpacked/${aar#target/}"
        dir="${dir%.aar}"
        mkdir -p "$dir" "$2"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
        done
        echo "$dir"
    done
}

case "$1" in
main)
    args=(-S src/main/res)
    packages=()
    for dir in $(unpack target/aars target/classes); do
        [ -d "$dir/res" ] && args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
    mkdir -p target/generated-sources/r
    extra=$(IFS=:; echo "${packages[*]}")
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$2" "${args[@]}" \
        -A src/main/assets --extra-packages "$extra" -J target/generated-sources/r -F target/resources.ap_
    ;;
test)
    unpack target/test-aars target/test-classes > /dev/null
    ;;
esac
