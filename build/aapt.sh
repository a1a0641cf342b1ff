#!/usr/bin/env bash
# Links the app's resources with those of the AARs that Maven copied to target/aar,
# writes the libraries' R classes and puts every AAR's classes where javac and the tests find them.
set -e
cd target
rm -rf aar-x gen && mkdir -p aar-x gen classes
pkgs=()
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# Debian's aapt reads <id name=…/> only as <item type="id" …/>, and knows no API 31 attributes.
sed -i 's/<id name=/<item type="id" name=/' aar-x/*/res/values/values.xml
rm -rf aar-x/core-splashscreen-*/res/values-v31
res=()
for r in aar-x/*/res; do res+=(-S "$r"); done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The committed R.java is the app's own.
rm gen/com/hd_01/bracesense/R.java
javac -nowarn -d classes $(find gen -name R.java)
