#!/bin/sh
# Maven puts no AAR on a class path: this takes the classes of each AAR into the output folder
# (which the compile and test class paths start with) and makes each AAR's R class from its R.txt,
# as an Android build would; the ids are the AAR's placeholders.
# Usage: aar.sh AAR_DIR CLASSES_DIR R_SOURCES_DIR
set -e
aars=$1 classes=$2 rdir=$3
mkdir -p "$classes" "$rdir"
for a in "$aars"/*.aar; do
  d="$a.d"
  mkdir -p "$d"
  (cd "$d" && jar xf "$a" classes.jar R.txt AndroidManifest.xml)
  (cd "$classes" && jar xf "$d/classes.jar")
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  out="$rdir/$(echo "$pkg" | tr . /)"
  mkdir -p "$out"
  awk -v pkg="$pkg" '
    BEGIN { print "package " pkg ";\npublic final class R {" }
    $2 != type { if (type != "") print "}"; type = $2; print "public static final class " type " {" }
    $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); print "public static final int[] " $3 " = " v ";"; next }
    { print "public static final int " $3 " = " $4 ";" }
    END { if (type != "") print "}"; print "}" }' "$d/R.txt" > "$out/R.java"
done
