#!/usr/bin/env bash
# Generates R.java (com.ralrevio.bolt + --extra-packages) and the binary resources apk
# that Robolectric loads (android_resource_apk in test_config.properties).
# Called by exec-maven-plugin in pom.xml at generate-sources.
# usage: aapt.sh <src/main dir> <R java out dir> <resources apk out> <extra R packages, a:b:c>
#                <unpacked AAR dir>...
set -euo pipefail
main=$1 gen=$2 apk=$3 app_extra=$4; shift 4
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install -y android-framework-res" >&2; exit 1; }

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$main/AndroidManifest.xml" | head -1)
pkgs=$(echo "$app_extra" | tr ':' ' ')   # R wanted in these packages of the app itself too
res_args=(-S "$main/res")     # first -S wins on a clash: the app's own res
for libdir in "$@"; do for aar in "$libdir"/*/; do
  aar=${aar%/}; [ -f "$aar/AndroidManifest.xml" ] || continue
  pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)"
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then res_args+=(-S "$aar/res"); fi
done; done
extra=$(echo $pkgs | tr ' ' '\n' | grep -vx "$app_pkg" | sort -u | paste -sd:)
assets_args=(); [ -d "$main/assets" ] && assets_args=(-A "$main/assets")

rm -rf "$gen"; mkdir -p "$gen" "$(dirname "$apk")"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$main/AndroidManifest.xml" \
  -I "$fw" \
  "${res_args[@]}" "${assets_args[@]}" \
  -J "$gen" --extra-packages "$extra" \
  -F "$apk"
