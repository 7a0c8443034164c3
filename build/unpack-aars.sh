#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (from the project root).
# Unzips each AAR's classes.jar and libs/*.jar into target/classes (main) or target/test-classes
# (test-only AARs), then runs aapt over src/main/res and the AARs' res to make target/resources.ap_
# and the R classes in target/generated-sources/r (the checked-in com/example/R.java stays the app's R).
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars" "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

res_args=()
pkgs=()
for aar in "$T"/aars-test/*.aar; do
  name=$(basename "$aar" .aar)
  if [ -e "$T/aars-main/$name.aar" ]; then dest="$T/classes"; main=1; else dest="$T/test-classes"; main=0; fi
  dir="$T/aars/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  # resources of main AARs go to aapt; R classes are made for those with a non-empty R.txt
  if [ "$main" = 1 ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$T/aar-res/$name"
    res_args+=(-S "$T/aar-res/$name")
  fi
  if [ "$main" = 1 ] && [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done

# aapt v1 (framework-res of API 29): no <id name=".."/> shorthand, no android:lStar
if [ -n "$(ls -A "$T/aar-res")" ]; then
  find "$T/aar-res" -name '*.xml' -print0 | xargs -0 perl -0pi -e '
    s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/\s*<attr name="android:lStar"\s*\/>//g;
    s/\s+android:lStar="[^"]*"//g;'
fi

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FW" -F "$T/resources.ap_" -J "$T/generated-sources/r" \
  ${extra:+--extra-packages "$extra"}

# the app's R is the checked-in src/main/java/com/example/R.java (ids pinned by res/values/public.xml)
rm -f "$T/generated-sources/r/com/example/R.java"
