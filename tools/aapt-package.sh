#!/usr/bin/env bash
# Compile app + AAR resources with Debian's aapt (v1) into target/resources.ap_ and
# generate R.java for every library package (the app's own R.java is checked in:
# the generated one is only compared with it).
set -euo pipefail
target=$1 manifest=$2 appres=$3 androidjar=$4 classes=$5 testclasses=$6
# unpack each AAR into its own folder, and its classes.jar (+ libs/*.jar) into the class output folders
for scope in main test; do
  out=$classes; [ $scope = test ] && out=$testclasses
  mkdir -p "$out"
  for aar in "$target/aar/$scope-files"/*.aar; do
    [ -e "$aar" ] || continue
    d="$target/aar/$scope/$(basename "$aar" .aar)"
    [ -d "$d" ] && [ "$d" -nt "$aar" ] && continue
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
    # aapt v1 does not know aapt2's <id name="x"/> value tag
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    # framework-res.apk is API 29: drop references to newer framework attrs (android:lStar is API 31)
    grep -rlE 'android:lStar' "$d/res" 2>/dev/null | xargs -r sed -i -E '/<attr name="android:lStar"[^>]*\/>/d; s/ android:lStar="[^"]*"//g' || true
    touch "$d"
  done
done
gen=$target/generated-sources/r
rm -rf "$gen" "$target/aapt-r" && mkdir -p "$gen" "$target/aapt-r"
res_args=()
[ -d "$appres" ] && res_args+=(-S "$appres")
pkgs=()
for d in "$target"/aar/main/* "$target"/aar/test/*; do
  [ -d "$d" ] || continue
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
apppkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
# framework-res.apk is API 29: aapt packages a copy of the manifest without API 31 attributes
mkdir -p "$target/aapt" && sed -E 's/ *android:dataExtractionRules="[^"]*"//' "$manifest" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/aapt/AndroidManifest.xml" "${res_args[@]}" -I "$androidjar" \
  --extra-packages "$extra" -J "$target/aapt-r" --output-text-symbols "$target" \
  -F "$target/resources.ap_"
# move library R classes into the compiled source root, keep the app's aside
( cd "$target/aapt-r" && find . -name R.java ) | while read -r f; do
  d=$(dirname "$f")
  if [ "$d" = "./${apppkg//.//}" ]; then mkdir -p "$target/app-r" && cp "$target/aapt-r/$f" "$target/app-r/R.java"
  else mkdir -p "$gen/$d" && cp "$target/aapt-r/$f" "$gen/$f"; fi
done
echo "aapt: $(ls "$target/resources.ap_") with ${#pkgs[@]} library packages"
# check that the checked-in R.java (if any) agrees with the ids aapt assigned (pinned by res/values/public.xml)
checked=$(dirname "$appres")/java/${apppkg//.//}/R.java
if [ -f "$checked" ]; then
  bad=0
  while read -r cls name val; do
    want=$(printf '0x%08x' "$val")
    grep -q "^int $cls $name $want\$" "$target/R.txt" || { echo "R.java mismatch: $cls.$name = $want, aapt: $(grep " $cls $name " "$target/R.txt")" >&2; bad=1; }
  done < <(awk '/class [a-z]+ \{/{c=$5} /public static int/{gsub(/;/,""); print c, $4, $6}' "$checked")
  [ $bad = 0 ] && echo "aapt: ids in $checked all match" || exit 1
fi
