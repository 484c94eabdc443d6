#!/usr/bin/env bash
# Déballe chaque AAR copié dans $1/aars : classes (et libs/*.jar) dans $1/classes, ressources dans
# $1/aar/<nom>/res, corrigées pour l'aapt de Debian. Écrit $1/aar-res.txt (dossiers res non vides)
# et $1/aar-packages.txt (paquets dont le R.txt n'est pas vide), que app/aapt.sh lit.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/aar"
: > "$target/aar-res.txt"
: > "$target/aar-packages.txt"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF' 'module-info.class'
  done
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -1)" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[^/>]*/>#<item type="id" name="\1"/>#g' \
      -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" \(name="android:\)#<attr \1#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    echo "$dir/res" >> "$target/aar-res.txt"
  fi
  if [ -s "$dir/R.txt" ]; then
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> "$target/aar-packages.txt"
  fi
done
