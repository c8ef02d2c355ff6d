#!/bin/sh
# Builds a small signed watch APK and its latest.json into a folder that the release-server
# stand-in serves. The key (target/release-key.p12, made on first use) signs the APK, is the
# signer the start gives the installed app, and is the server's TLS certificate for localhost.
# Usage: scripts/watch-release.sh <folder> <version> <versionCode> [package]
set -e
out=$1 version=$2 code=$3 package=${4:-app.zentenex.mobile}
key=target/release-key.p12
mkdir -p "$out" target
[ -f $key ] || keytool -genkeypair -keystore $key -storetype PKCS12 -storepass zentenex -alias release \
  -keyalg RSA -keysize 2048 -validity 365 -dname CN=localhost -ext SAN=dns:localhost 2>/dev/null
work=$(mktemp -d)
cat > $work/AndroidManifest.xml <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$package"
    android:versionCode="$code" android:versionName="$version">
  <uses-feature android:name="android.hardware.type.watch"/>
  <application android:hasCode="false"/>
</manifest>
XML
aapt package -f -M $work/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F $work/wear.apk
jarsigner -keystore $key -storepass zentenex $work/wear.apk release >/dev/null
sha=$(sha256sum $work/wear.apk | cut -d' ' -f1)
size=$(wc -c < $work/wear.apk)
mv $work/wear.apk "$out/$sha.apk"
rm -r $work
printf '{"package":"%s","version":"%s","versionCode":%s,"sha256":"%s","size":%s}\n' \
  "$package" "$version" "$code" "$sha" $size > "$out/latest.json"
