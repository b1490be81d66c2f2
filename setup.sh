#!/usr/bin/env bash
# Installs what the build needs beside Maven: Debian's aapt and the Android framework resources it links against.
set -e
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
    apt-get update
    apt-get install -y --no-install-recommends aapt android-framework-res unzip
fi
