#!/usr/bin/env bash
# Puts the AARs' classes on the class paths (target/classes, target/test-classes) and compiles src/main/res
# and the AARs' res/ with Debian's aapt: R.java for the app and for each library package (its code reads its
# own R), and the resource APK that Robolectric loads (src/test/resources/.../test_config.properties).
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
unpack() { # aar, directory for its classes
  local dir="$target/aars/$(basename "$1" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" "$2"
    (cd "$dir" && jar xf "$1")
    [ -f "$dir/classes.jar" ] && (cd "$2" && jar xf "$dir/classes.jar" && rm -rf META-INF)
  fi
  return 0
}
for aar in "$target"/aar-files/test/*.aar; do unpack "$aar" "$target/test-classes"; done
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar-files/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir="$target/aars/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$target/generated-sources/r"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The app keeps its own com.bravario.android.Manifest: aapt's permission class would clash with it
rm -f "$target/generated-sources/r/com/bravario/android/Manifest.java"
