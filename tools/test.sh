#!/usr/bin/env bash
# Builds the app and runs its Robolectric tests. Installs Debian's aapt and the API 29 framework-res
# (used by tools/android-res.sh) when missing. Usage: tools/test.sh [extra mvn args]
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq aapt android-framework-res >/dev/null
fi
# -B/-ntp rather than -q, which would hide Surefire's "Tests run: N, Failures: ..." summary
exec mvn -B -ntp test "$@"
