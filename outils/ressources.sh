#!/usr/bin/env bash
# Ressources : déballe les AAR (classes dans target/classes, celles des tests dans target/test-classes),
# puis compile avec aapt1 les ressources de l'appli, de Capacitor et des AAR dans target/app.ap_,
# que Robolectric lit. R.java reste le R de l'appli : ses ids sont imposés par un public.xml tiré de lui.
set -euo pipefail
export LC_ALL=C
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar-x" "$T/res" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"

S=(); P=()
for a in "$T"/aar/*/*.aar; do
  d="$T/aar-x/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  dest="$T/classes"; [[ $a == */test/* ]] && dest="$T/test-classes"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
  done
  if [[ $a != */test/* && -d $d/res ]]; then
    # aapt1 rejects <id name="x"/> in values files.
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"[^/]*\/>/<item type="id" name="\1"\/>/g'
    S+=(-S "$d/res")
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
cp -r src/main/res "$T/res"

aapt1() {
  aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S "$T/res" -S "$CAP/res" "${S[@]}" -A src/main/assets -A "$CAP/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/app.ap_" -J "$T/generated-sources/aapt" \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${P[*]}")" \
    --output-text-symbols "$T"
}

# Les entrées de R.java : « type/nom 0x7f… ».
awk '/static final class/ { t = $5 } /public static int/ { split($4, a, /[=;]/); printf "%s/%s 0x%08x\n", t, a[1], a[2] }' \
  src/main/java/com/ixlelin/app/R.java | sort > "$T/R.java.txt"

# Premier passage : quelles ressources existent ; chacune que R.java nomme reçoit son id.
aapt1
awk '{ print $2 "/" $3, $4 }' "$T/R.txt" | sort > "$T/R.aapt.txt"
{
  echo '<resources>'
  join -j 1 "$T/R.java.txt" <(cut -d' ' -f1 "$T/R.aapt.txt") |
    while read -r cle id; do
      t=${cle%%/*}; n=${cle#*/}
      [ "$t" = style ] && n=${n//_/.}
      [ "$t" = id ] && echo "  <item type=\"id\" name=\"$n\"/>"
      echo "  <public type=\"$t\" name=\"$n\" id=\"$id\"/>"
    done
  echo '</resources>'
} > "$T/res/values/public.xml"

# Second passage : les ids imposés ; le build échoue si l'un d'eux diffère de R.java.
aapt1
awk '{ print $2 "/" $3, $4 }' "$T/R.txt" | sort > "$T/R.aapt.txt"
ecarts=$(join -j 1 "$T/R.java.txt" "$T/R.aapt.txt" |
  awk '$2 != $3')
if [ -n "$ecarts" ]; then
  echo "ids de R.java différents de ceux d'aapt (ressource, R.java, aapt) :" >&2
  echo "$ecarts" >&2
  exit 1
fi
