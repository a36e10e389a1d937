#!/usr/bin/env bash
# Unpacks the AARs, puts their AARs' classes on one class-path folder, makes aapt-1-readable copies of their
# resources, and links them with the app's into target/resources.ap_, generating every R class.
set -euo pipefail
target=$1; framework=$2
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/aars" "$target/aar-classes" "$target/aar-res" "$target/generated-sources/r"
res_args=() packages=(com.mirezo.library com.mirezo.lcps com.mirezo.lives com.mirezo.manuscript com.mirezo.task com.mirezo.teletext com.mirezo.upload)
for file in "$target"/aar-files/*.aar; do
  name=$(basename "$file" .aar) aar=$target/aars/$(basename "$file" .aar)/
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  if [ ! -e "$target/aar-classes/.$name" ]; then
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$target/aar-classes"
      # Kotlin finds an AAR's top-level functions (e.g. core-ktx's bundleOf) through its module file.
      [ -f "$jar" ] && { unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$target/aar-classes" 2>/dev/null || true; }
    done
    touch "$target/aar-classes/.$name"
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    if [ ! -d "$target/aar-res/$name" ]; then
      cp -r "$aar/res" "$target/aar-res/$name"
      find "$target/aar-res/$name" -name '*.xml' -exec sed -i -E \
        -e 's|<id name="([^"]*)" */>|<item type="id" name="\1"/>|g' \
        -e 's|(<attr name="android:[^"]*") format="[^"]*"|\1|g' \
        -e 's|<attr format="[^"]*" (name="android:[^"]*")|<attr \1|g' {} +
    fi
    res_args+=(-S "$target/aar-res/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
