#!/bin/bash
# Prepares what Maven can't: unzips each AAR under target/aars/<artifactId>/, rewrites the three
# aapt2-only forms in their res that Debian's aapt (v1) rejects, merges their classes into
# target/aar-classes.jar, remaps the Kotlin compiler plugins for the plain compiler, builds the
# native-lib stand-in, and runs aapt once for R (app and every library package) and target/app.ap_.
set -e
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk

if [ ! -f $T/aar-classes.jar ] || [ -n "$(find $T/aars -maxdepth 1 -name '*.aar' -newer $T/aar-classes.jar)" ]; then
  rm -rf $T/aar-merge
  mkdir -p $T/aar-merge
  for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "$T/aars/$name" && mkdir -p "$T/aars/$name"
    unzip -q -o "$aar" -d "$T/aars/$name"
    if [ -d "$T/aars/$name/res" ]; then
      find "$T/aars/$name/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
      find "$T/aars/$name/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    for j in "$T/aars/$name/classes.jar" "$T/aars/$name"/libs/*.jar; do
      [ -f "$j" ] && (cd $T/aar-merge && unzip -q -o "../../$j" -x "META-INF/MANIFEST.MF" 2>/dev/null || true)
    done
  done
  (cd $T/aar-merge && jar cf ../aar-classes.jar .)
fi

# Kotlin compiler plugins built for the embeddable compiler, remapped for the plain one.
if [ ! -f $T/kplugins/remapped/kotlin-android-extensions.jar ]; then
  mkdir -p $T/kplugins/remapped
  for p in kotlin-android-extensions kotlin-parcelize-compiler; do
    java -cp "$T/kplugins/asm/*" tools/Remap.java $T/kplugins/$p.jar $T/kplugins/remapped/$p.jar
  done
fi

# native-lib stand-in
mkdir -p $T/native
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  $( [ -z "$JAVA_HOME" ] && J=$(dirname $(dirname $(readlink -f $(which javac)))) && echo "-I$J/include -I$J/include/linux" ) \
  -o $T/native/libnative-lib.so stubs/native-lib/native-lib.c

# R classes and the resource file for Robolectric
RES=""; PKGS=""
for d in $T/aars/*/; do
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && PKGS="$PKGS:$p"
done
PKGS="com.aldarex.c2sio$PKGS"
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I $FW -J $T/generated-sources/r -F $T/app.ap_ --extra-packages "$PKGS"
