#!/usr/bin/env bash
# Publishes a newer build for the update host stand-in: packs a copy of the app's manifest with
# a higher versionCode into an APK with Debian's aapt, and writes the update manifest naming it
# (size and SHA-256) into target/updates, the folder stubs/start.sh serves.
# Usage: bash stubs/servers/make-update.sh VERSION_CODE VERSION_NAME
set -euo pipefail
code=$1 name=$2
cd "$(dirname "$0")/../.."
work=target/update-build
mkdir -p "$work" target/updates
sed -e "s/android:versionCode=\"[0-9]*\"/android:versionCode=\"$code\"/" \
    -e "s/android:versionName=\"[^\"]*\"/android:versionName=\"$name\"/" \
    src/main/AndroidManifest.xml > "$work/AndroidManifest.xml"
apk="KIMQuestVision-$code.apk"
aapt package -f -M "$work/AndroidManifest.xml" -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk -F "target/updates/$apk"
cat > target/updates/kim-quest-vision-update.json <<JSON
{"schema": 1, "package_name": "com.solmeno.questvision", "channel": "stable",
 "version_code": $code, "version_name": "$name",
 "size": $(stat -c %s "target/updates/$apk"),
 "sha256": "$(sha256sum "target/updates/$apk" | cut -d' ' -f1)",
 "url": "https://vr-updates.example/$apk"}
JSON
echo "target/updates/$apk and kim-quest-vision-update.json published"
