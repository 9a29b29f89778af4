#!/usr/bin/env bash
# Starts the app under Robolectric, its host here, from the manifest's launcher activity, follows what
# it opens, does the steps given (the text of a view to tap, "long:<text>", "type:<text>", "back",
# "home" = leave the app and come back), and writes the screen to target/start.png and its texts to the terminal.
# Usage: tools/start.sh [step ...]      e.g. tools/start.sh 1 2 3 4 = OK
set -euo pipefail
cd "$(dirname "$0")/.."
steps=$(IFS='|'; echo "$*")
exec tools/test.sh -q -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "-Dstart.steps=$steps"
