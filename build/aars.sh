#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar/<scope>/, puts their classes on the class path
# (target/classes for compile scope, target/test-classes for test scope) and makes R with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
if [ -f $T/aar-x/done ] && [ $T/aar-x/done -nt pom.xml ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer $T/aar-x/done)" ]; then exit 0; fi
rm -rf $T/aar-x; mkdir -p $T/aar-x
for scope in compile test; do
  [ -d $T/aar/$scope ] || continue
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for a in $T/aar/$scope/*.aar; do
    d=$T/aar-x/$scope/$(basename "$a" .aar)
    mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    # aapt 1 rejects <id name="x"/> in values: write it as an item.
    for v in "$d"/res/values*/*.xml; do [ -f "$v" ] && sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' "$v"; done
  done
done
# android:lStar (API 31) is missing from Debian's API 29 framework-res.apk: a tiny "android" package declares it.
S=$T/aar-x/shim; mkdir -p $S/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $S/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $S/res/values/public.xml
aapt package -f -x -M $S/AndroidManifest.xml -S $S/res -I $FW -F $S/shim.apk 2>/dev/null
RES=(); PKGS=()
for d in $T/aar-x/compile/*/; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
done
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -I $S/shim.apk \
  -S src/main/res "${RES[@]}" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_ 2>&1 | grep -v "entry index\|^$" || true
[ -f $T/resources.ap_ ] || { echo "aapt failed"; exit 1; }
touch $T/aar-x/done
