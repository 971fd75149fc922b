#!/usr/bin/env bash
# Build step run by Maven (antrun) after the AARs are copied to TARGET/aar: unpacks each AAR,
# puts its classes on the main class path (the test libraries' on the test class path), and
# makes R and the resources apk from src/main/res and the AARs' res with aapt.
set -euo pipefail
target=$1
aars=$target/aar
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/test-aar-classes"
mkdir -p "$unpacked" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r"

res=()
packages=()
for aar in $(find "$aars" -name '*.aar' | sort); do
    dir=$unpacked/${aar#"$aars"/}
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case $aar in
        "$aars"/androidx/test/*) classes=$target/test-aar-classes ;;
        *) classes=$target/classes
           if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
           packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)") ;;
    esac
    if [ -f "$dir/classes.jar" ]; then (cd "$classes" && jar xf "$dir/classes.jar"); fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.apk"
