#!/usr/bin/env bash
# Build step (called by Maven's antrun in generate-sources): explodes the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the classpath and
# makes R.java (the app's and each library's), the app's Manifest.java and the resource apk with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/exploded" "$out/generated-sources/r"
mkdir -p "$out/exploded" "$out/generated-sources/r" "$out/classes" "$out/test-classes"
res_args=()
packages=()
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/exploded/$name"
    unzip -q -o "$aar" -d "$dir"
    # Robolectric's own AARs (androidx.test) belong to the tests only
    case "$name" in
        monitor-*|espresso-*) classes="$out/test-classes" ;;
        *) classes="$out/classes"
           [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
           packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)") ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/enthiran2.ap_"
