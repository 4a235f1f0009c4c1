#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (Maven puts no AAR on a class path) and
# makes R with Debian's aapt. Arguments: target dir, R source dir, resource apk.
set -euo pipefail
target=$1 gen=$2 apk=$3
base=$(cd "$(dirname "$0")/.." && pwd)
res_args=() packages=()
unpack() { # aar, classes dir
  dir=$target/aar/$(basename "$1" .aar)
  mkdir -p "$dir" "$2"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
  done
}
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  # Only the support libraries' resources: the play-services ones clash with appcompat's in aapt.
  if [[ $(basename "$aar") == com.android.support.* ]] && [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f)" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# Test-scope AARs (androidx.test:monitor...): classes only; the copy also holds the main ones.
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$apk" --extra-packages "$extra"
