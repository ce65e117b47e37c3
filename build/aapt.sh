#!/usr/bin/env bash
# Build step, run by Maven at generate-sources: puts the AARs' classes on the class path and makes R
# and the resource package (target/app.ap_, loaded by Robolectric) with Debian's aapt (v1), after
# patching copies of the few library resources that aapt v1 refuses.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target X=$PWD/target/aar
rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
S=()
# In aapt v1 the leftmost -S wins: the app, then Material, then AppCompat, then the rest.
for f in "$T"/aars/material-*.aar "$T"/aars/appcompat-1*.aar $(ls "$T"/aars/*.aar | grep -v -e /material- -e /appcompat-1); do
  d=$X/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  out=$T/classes
  case $d in */monitor-*) out=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out" -x 'META-INF/*' 2>/dev/null || true; fi
  done
  if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
done
# Macros are inlined where used, ids and fractions take aapt v1's form, redeclared android: attrs
# lose their format, and forward @id references in layouts become @+id.
perl -0777 -i -pe '
  BEGIN { for my $f (glob("'"$X"'/*/res/values/values.xml")) { open(my $h, "<", $f); local $/; my $t = <$h>;
    $m{$1} = $2 while $t =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g } }
  s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
  s/\@macro\/([\w.]+)/$m{$1}/g;
  s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
  s/<attr format="[^"]*" name="android:/<attr name="android:/g;
  s/<dimen name="([^"]+)">([\d.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
' "$X"/*/res/*/*.xml
perl -i -pe 's/"\@id\//"\@+id\//g' "$X"/*/res/layout*/*.xml
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I "$T/android-all-14.jar" --auto-add-overlay -F "$T/app.ap_" \
  --extra-packages com.google.android.material:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.activity:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ovh.fyl.tel\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/app.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
