#!/bin/bash
# Unpacks the AARs, links the resources with Debian's aapt and writes R, then stages the library jars
# for jarjar (see pom.xml). Args: project dir, target/android dir.
set -euo pipefail
base=$1; out=$2
rm -rf "$out/aar" "$out/aar-res" "$out/jars" "$out/jars-test" "$out/assets" "$base/target/generated-sources/r"
mkdir -p "$out/aar" "$out/aar-res" "$out/jars" "$out/jars-test" "$out/assets" "$base/target/generated-sources/r"
cp "$base/src/main/AndroidManifest.xml" "$out/AndroidManifest.xml"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$out/assets/"
resdirs=(-S "$base/src/main/res")
packages=()
for kind in aar aar-test; do
  for f in "$out/in/$kind"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar); dir="$out/aar/$name"
    mkdir -p "$dir" && unzip -qo "$f" -d "$dir"
    if [ "$kind" = aar ]; then jars="$out/jars"; else jars="$out/jars-test"; fi
    [ -f "$dir/classes.jar" ] && cp "$dir/classes.jar" "$jars/$name.jar"
    for j in "$dir"/libs/*.jar; do [ -e "$j" ] && cp "$j" "$jars/$name-$(basename "$j")"; done
    [ "$kind" = aar ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res="$out/aar-res/$name"; cp -r "$dir/res" "$res"
      # aapt 1 reads no AAPT2-era XML: drop -vNN dirs past 29 and rewrite what it rejects.
      find "$res" -maxdepth 1 -type d -regex '.*-v\([3-9][0-9]\)' -exec rm -rf {} +
      find "$res" -name '*.xml' -path '*/values*' -exec perl -0pi -e \
        's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
         s/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g; s/(<attr name="android:[^"]*") format="[^"]*"/$1/g;
         s/<dimen name="([^"]*)">(\d+)%<\/dimen>/<item type="dimen" format="fraction" name="$1">$2%<\/item>/g' {} +
      find "$res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
      resdirs+=(-S "$res")
    fi
    if [ -n "$pkg" ] && { [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; }; then packages+=("$pkg"); fi
  done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.norlerio.armorxmail' | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$out/AndroidManifest.xml" "${resdirs[@]}" -A "$out/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$base/target/generated-sources/r" \
  -F "$out/resources.ap_" --output-text-symbols "$out" --extra-packages "$extra"
