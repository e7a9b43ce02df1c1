#!/bin/sh
# Run by Maven: unzips each AAR's classes into target/classes, with an R class from its R.txt,
# and packs the manifest and assets into the apk that Robolectric reads.
set -e
t=target
mkdir -p $t/aar $t/r $t/classes
n=0
for a in $(sed -n 's/^[^=]*=\(.*\.aar\)$/\1/p' $t/dependencies.properties | sort -u); do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  mkdir -p $t/r/$(echo "$p" | tr . /)
  sort -s -k2,2 "$d/R.txt" | awk -v p="$p" -v n=$n '
    BEGIN { print "package " p "; public final class R {" }
    $2 != t { if (t) print "}"; t = $2; print "public static final class " t " {" }
    { v = $1 == "int[]" ? substr($0, index($0, "{")) : $2 == "styleable" ? $4 : sprintf("0x7f%06x", ++n)
      print "public static " $1 " " $3 " = " v ";" }
    END { print "}}" }' > $t/r/$(echo "$p" | tr . /)/R.java
  n=$((n + $(wc -l < "$d/R.txt")))
done
javac -nowarn -d $t/classes $(find $t/r -name R.java)
aapt package -f -M src/main/AndroidManifest.xml -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk
