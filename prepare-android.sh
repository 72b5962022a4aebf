#!/usr/bin/env bash
# Maven puts no AAR on a class path. This puts the AARs' classes, an R class for each AAR package,
# this module's R class and its resource package where javac and Robolectric find them.
# Argument: the build's target folder (absolute), holding the AARs in aars/.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
out=$target/android-classes
gen=$target/r-sources
rm -rf "$out" "$gen" "$target/aar-files"
mkdir -p "$out" "$gen"
for aar in "$target"/aars/*.aar; do
  dir=$target/aar-files/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" classes.jar AndroidManifest.xml R.txt -d "$dir" || true
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$out"; fi
  if [ -s "$dir/R.txt" ]; then
    echo "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1) $dir/R.txt"
  fi
done > "$target/r-list"

# One R class per AAR package from its R.txt; each type/name gets one distinct non-zero id
# 0x7eTTNNNN, the same in every package; styleables are copied as given.
awk -v gen="$gen" '{
  path = gen "/" $1; gsub(/\./, "/", path); system("mkdir -p " path); java = path "/R.java"
  printf "package %s;\npublic final class R {\n", $1 > java
  type = ""
  while ((getline line < $2) > 0) {
    split(line, w, " ")
    if (w[2] != type) { if (type != "") print "}" > java; type = w[2]; print "public static final class " type " {" > java }
    if (w[1] == "int[]") value = substr(line, index(line, "{"))
    else if (type == "styleable") value = w[4]
    else {
      key = type "/" w[3]
      if (!(type in types)) types[type] = ++typeCount
      if (!(key in ids)) ids[key] = sprintf("0x7e%02x%04x", types[type], ++count[type])
      value = ids[key]
    }
    print "public static " w[1] " " w[3] " = " value ";" > java
  }
  if (type != "") print "}" > java
  print "}" > java
  close(java); close($2)
}' "$target/r-list"

aapt package -f -m --non-constant-id -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
javac -nowarn -encoding UTF-8 -d "$out" $(find "$gen" -name R.java)

mkdir -p "$out/com/android/tools"
cat > "$out/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.evvinia.admob
PROPERTIES
