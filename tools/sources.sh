#!/usr/bin/env bash
# Gathers the sources that the build compiles: src/main/java and stubs/ (the stand-ins), mirrored as
# symlinks into one folder, less the files named in tools/excluded-sources.txt (one path a line,
# relative to the project root; '#' starts a comment), or in the file that EXCLUDED_SOURCES names.
# Usage: sources.sh <basedir> <out dir>
set -euo pipefail
BASEDIR=${1:?basedir}
OUT=${2:?out dir}
rm -rf "$OUT" && mkdir -p "$OUT"
excluded=$(sed -e 's/#.*//' -e 's/[[:space:]]*$//' "${EXCLUDED_SOURCES:-$BASEDIR/tools/excluded-sources.txt}" | grep -v '^$' || true)
n=0
for root in src/main/java stubs; do
  [ -d "$BASEDIR/$root" ] || continue
  while IFS= read -r f; do
    if grep -qxF "$root/$f" <<<"$excluded"; then continue; fi
    mkdir -p "$OUT/$(dirname "$f")"
    ln -s "$BASEDIR/$root/$f" "$OUT/$f"
    n=$((n + 1))
  done < <(cd "$BASEDIR/$root" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort)
done
echo "sources: $n files in $OUT"
