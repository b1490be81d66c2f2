#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources), run with the build folder as its argument:
# unpacks the AAR libraries, builds R.java and the resources apk with Debian's aapt 10, and writes
# Robolectric's test_config.properties.
set -euo pipefail
T=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
# Old unpacked AARs are kept only while the set of AARs is the same
stamp=$(ls "$T"/aars/*/*.aar "$T"/aars-test/*/*.aar | md5sum)
if [ "$(cat "$T/aar/.stamp" 2>/dev/null)" != "$stamp" ]; then
    rm -rf "$T/aar"
fi
rm -rf "$T/res" "$GEN"
mkdir -p "$T/aar" "$T/res" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# Unpack each AAR; its classes go to target/classes (test-only AARs to target/test-classes)
unpack() {
    local aar=$1 out=$2 dir
    dir=$T/aar/$(basename "$aar" .aar)
    [ -d "$dir" ] && return 0
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    return 0
}
for aar in "$T"/aars/*/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aars-test/*/*.aar; do unpack "$aar" "$T/test-classes"; done
echo "$stamp" > "$T/aar/.stamp"

# Text fixes to AAR resources written for aapt2 (idempotent)
for res in "$T"/aar/*/res; do
    find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"\s+(name="android:)#<attr \1#g' {} +
    find "$res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
done

# aapt 10 has no navigation type: the graphs go to xml/
cp -r src/main/res/. "$T/res/"
if [ -d "$T/res/navigation" ]; then
    mkdir -p "$T/res/xml"
    mv "$T/res/navigation/"* "$T/res/xml/"
    rmdir "$T/res/navigation"
fi
find "$T/res" -name '*.xml' -exec sed -i 's#@navigation/#@xml/#g' {} +

args=()
for res in "$T"/aar/*/res; do [ -d "$res" ] && args+=(-S "$res"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S "$T/res" "${args[@]}" -A src/main/assets -J "$GEN" -F "$T/resources.ap_"

# R.navigation reads the graphs from xml/; library R classes read the app's fields through their parents
R=$GEN/fr/solrivo/smartguide/R.java
sed -i -e 's/public static final class/public static class/' \
    -e 's/^public final class R {/public final class R {\n    public static class navigation extends xml {}/' "$R"
classes=$(grep -oE 'public static class [a-z]+ ' "$R" | awk '{print $4}' | sort -u)
for manifest in "$T"/aar/*/AndroidManifest.xml; do
    pkg=$(grep -v '^\s*<!--' "$manifest" | grep -oE 'package="[^"]+"' | head -1 | cut -d'"' -f2)
    [ -z "$pkg" ] || [ "$pkg" = fr.solrivo.smartguide ] && continue
    out=$GEN/${pkg//.//}/R.java
    [ -f "$out" ] && continue
    mkdir -p "$(dirname "$out")"
    {
        echo "package $pkg;"
        echo "public final class R {"
        for c in $classes; do echo "    public static class $c extends fr.solrivo.smartguide.R.$c {}"; done
        echo "}"
    } > "$out"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=fr.solrivo.smartguide
EOF
