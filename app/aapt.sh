#!/usr/bin/env bash
# Génère R.java (app et bibliothèques) et target/resources.ap_ avec l'aapt de Debian, puis écrit la
# configuration qui fait charger ces ressources et le manifeste par Robolectric.
# Arguments : racine du projet, dossier target des deps, dossier target de l'app.
set -euo pipefail
root=$1 deps=$2 target=$3
gen="$target/generated-sources/r"
mkdir -p "$gen" "$target/test-classes/com/android/tools" "$target/assets"
args=()
while read -r res; do args+=(-S "$res"); done < "$deps/aar-res.txt"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" "${args[@]}" \
  -J "$gen" --extra-packages "$(paste -sd: "$deps/aar-packages.txt")" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=fr.cyvolix.capture
PROPS
