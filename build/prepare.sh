#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after maven-dependency-plugin copied the AARs to
# target/aars: installs Capacitor's npm package, unpacks the AARs' classes into target/classes,
# links the app's, Capacitor's and the AARs' resources with Debian's aapt 1 (R classes for the
# library packages, target/resources.ap_ for Robolectric), checks that the hand-written R.java
# holds the ids aapt gave, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
[ -d "$CAP" ] || npm ci --no-audit --no-fund
rm -rf $T/aar $T/r-all $T/generated-sources/r $T/assets $T/lstar
mkdir -p $T/classes $T/aar $T/r-all $T/generated-sources/r $T/assets $T/lstar/res/values

res=(-S src/main/res -S $CAP/res)
pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ "$(stat -c %s "$jar" 2>/dev/null || echo 0)" -gt 100 ] && unzip -q -o "$jar" -d $T/classes
  done
  if [ -d "$d/res" ]; then
    # aapt 1 reads aapt 2's <id name="x"/> only in its older form.
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
pkgs+=(com.getcapacitor.android)

# android:lStar (API 31) is named by androidx.core's styleables but missing from the API 29
# framework-res.apk: supply that one attribute at its real id as a second android package.
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $T/lstar/res/values/lstar.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk

cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
  -I $FW -I $T/lstar.apk -J $T/r-all --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F $T/resources.ap_ 2> >(grep -v -e 'beyond type entryCount' -e 'entry count inconsistent' >&2)

# The app's R.java is hand-written: each of its ids must be the one aapt gave.
ids() { tr -d ' \t' < "$1" | awk -F'[ =;]' '/classclass|finalclass/ {split($0,a,"class");c=a[2];sub(/\{.*/,"",c)} /int[a-zA-Z_]+=0x/ {sub(/.*int/,"");print c"."$0}'; }
missing=$(comm -23 <(ids src/main/java/top/evrarel/app/R.java | sort) <(ids $T/r-all/top/evrarel/app/R.java | sort))
if [ -n "$missing" ]; then
  echo "R.java ids differ from aapt's: $missing" >&2
  exit 1
fi
rm $T/r-all/top/evrarel/app/R.java
cp -r $T/r-all/. $T/generated-sources/r/

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=top.evrarel.app
PROPS
