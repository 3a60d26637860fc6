#!/bin/sh
# Build step called by the pom at generate-resources: $1 is target/, $2 the classes folder.
# Unpacks the classes of every AAR onto the class path (META-INF kept), then links the resources
# with aapt under R.java's own ids, for Robolectric. WorkManager reads its own resources through
# androidx.work.R, which only an app build makes: its res is linked in, and that one R is compiled.
set -e
mkdir -p "$2" "$1/pub/values" "$1/gen"
for a in "$1"/aar/*.aar; do
    unzip -p "$a" classes.jar > "$1/classes.tmp.jar" && unzip -qo "$1/classes.tmp.jar" -d "$2" || true
done
rm -f "$1/classes.tmp.jar"
{
    echo '<resources>'
    awk '/static final class/ { t = $5 }
         /public static int/ { n = $4; id = $6; sub(";", "", id); if (t == "style") gsub("_", ".", n)
                               print "    <public type=\"" t "\" name=\"" n "\" id=\"" id "\"/>" }' \
        src/main/java/com/evmevex/secagent/R.java
    echo '</resources>'
} > "$1/pub/values/public.xml"
unzip -qo "$1"/aar/work-runtime-[0-9]*.aar 'res/*' -d "$1/work"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -S "$1/pub" -S "$1/work/res" \
    --auto-add-overlay --extra-packages androidx.work -m -J "$1/gen" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F "$1/app.ap_"
javac -d "$2" "$1/gen/androidx/work/R.java"
