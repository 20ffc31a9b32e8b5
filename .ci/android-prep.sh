#!/usr/bin/env bash
# Run by exec-maven-plugin at generate-sources, after maven-dependency-plugin has copied every
# AAR dependency to target/aars/.  Needs: apt-get install aapt android-framework-res unzip
#  1. each AAR's classes.jar (and libs/*.jar) -> target/classes: on the compile and test class path
#  2. aapt: app res + every AAR's res -> target/app.ap_ (resources.arsc, for Robolectric) and R.java
#     for the app and for every AAR package (androidx.core.R, ...), compiled into target/classes
set -euo pipefail
T=${1:-target}
BASE=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk   # API 29; aapt can't read android-all
mkdir -p "$T/classes" "$T/generated-sources/r"
res=() pkgs=()
for aar in "$T"/aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # aapt v1 does not know the short <id name="x"/> form that newer AARs use
  find "$d/res" -path '*/values*' -name '*.xml' \
    -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$d/res")
done
# framework-res is API 29: drop lines naming newer android: attributes (in practice only
# <attr name="android:lStar"/> in androidx.core's ColorStateListItem), or aapt fails with
# "In <declare-styleable> ColorStateListItem, unable to find attribute android:lStar"
known=$(aapt dump resources "$FW" | grep -oP ' android:attr/\K\w+' | sort -u)
used=$(grep -rohP 'name="android:\K\w+' "$T"/aars/*/res | sort -u)
for a in $(comm -23 <(echo "$used") <(echo "$known")); do
  grep -rlZ "name=\"android:$a\"" "$T"/aars/*/res | xargs -0 sed -i "/name=\"android:$a\"/d"
done
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${res[@]}" "${assets[@]}" \
  -I "$FW" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd:)" \
  -J "$T/generated-sources/r" -F "$T/app.ap_"
javac --release 17 -nowarn -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)
