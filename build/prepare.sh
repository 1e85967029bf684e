#!/bin/bash
# Run by Maven in generate-sources (pom.xml). Maven puts no AAR on a class path, so this script
# unpacks the support AARs' classes into target/classes (test-only AARs into target/test-classes),
# makes R with Debian's aapt from src/main/res and the AARs' res, and writes the
# test_config.properties that tells Robolectric where the manifest and the resources are.
set -e
target="$(cd "$1" && pwd)"
base="$(dirname "$target")"
framework=/usr/share/android-framework-res/framework-res.apk

explode() {  # explode <aar dir> <classes dir> [<aar dir whose AARs are skipped>]
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ -n "$3" ] && [ -e "$3/$(basename "$aar")" ] && continue
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*' || [ $? = 11 ]  # 11: nothing but META-INF
  done
}
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
explode "$target/aars/main" "$target/classes"
explode "$target/aars/test" "$target/test-classes" "$target/aars/main"

resources=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aars/main/*/; do
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -1)" ]; then
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${resources[@]}" "${assets[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivorio.dev483435.app1047550
PROPS
