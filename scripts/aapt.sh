#!/usr/bin/env bash
# Makes a resource APK that holds the SDK's assets (src/main/assets, e.g. the in-app font), as an
# Android build packs them, for Robolectric to give the app: Debian's aapt against Debian's
# framework-res.apk, both installed here when missing.
#   scripts/aapt.sh -M <manifest> -F <out.apk> [other aapt package options]
set -euo pipefail
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK" ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res
fi
exec aapt package -f -I "$FRAMEWORK" -A "$ROOT/src/main/assets" --target-sdk-version 34 "$@"
