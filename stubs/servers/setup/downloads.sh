#!/usr/bin/env bash
# Makes the app packages that the download stand-in (sites/downloads.js) holds: for each release channel (default,
# bolt) an APK of the app's package, com.ralrevio.bolt, one version above the app's own manifest, built with aapt
# from a manifest alone, into .run/files/downloads.example/boltapp/<channel>/bolt-<versionCode>.apk.
set -euo pipefail
cd "$(dirname "$0")/.."
manifest=../../src/main/AndroidManifest.xml
fw=/usr/share/android-framework-res/framework-res.apk
code=$(sed -n 's/.*android:versionCode="\([0-9]*\)".*/\1/p' "$manifest" | head -1)
next=$((code + 1))
work=.run/apk-src
for channel in default bolt; do
  out=.run/files/downloads.example/boltapp/$channel/bolt-$next.apk
  [ -f "$out" ] && continue
  mkdir -p "$work" "$(dirname "$out")"
  cat > "$work/AndroidManifest.xml" <<XML
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.ralrevio.bolt"
    android:versionCode="$next" android:versionName="$next.0-$channel">
    <application android:label="Bolt" />
</manifest>
XML
  aapt package -f -M "$work/AndroidManifest.xml" -I "$fw" -F "$out"
done
