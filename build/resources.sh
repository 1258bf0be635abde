#!/bin/sh
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that maven-dependency-plugin
# copied into target/aar, puts their classes on the class path, runs aapt over the app's and their
# resources (R.java for each package, and the resource apk Robolectric reads), and writes Robolectric's
# test_config.properties.
set -e
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=""
packages=""
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-unpacked/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  case $name in
    monitor-*|espresso-idling-resource-*) out=$t/test-classes ;;
    *) out=$t/classes ;;
  esac
  if [ -f "$dir/classes.jar" ]; then
    (cd "$out" && jar xf "$dir/classes.jar")
  fi
  if [ -d "$dir/res" ]; then
    # Debian's aapt (v1) does not take <id name="..."/> in values files
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
    res="$res -S $dir/res"
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages="$packages:$package"
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  --extra-packages "${packages#:}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.lormeria.sriapp
PROPS
