#!/bin/sh
# Unpacks the .aar libraries that Maven fetched (their classes go to target/classes) and compiles all
# resources with aapt: R.java for the app, for each library package and for the client's own
# packages, and target/resources.ap_ for Robolectric.
set -e
t=target
mkdir -p $t/aar $t/classes $t/generated-sources/r
S="" P=""
for a in $t/aars/*.aar; do
  n=$(basename $a .aar)
  mkdir -p $t/aar/$n && unzip -qo $a -d $t/aar/$n
  [ -f $t/aar/$n/classes.jar ] && unzip -qo $t/aar/$n/classes.jar -d $t/classes
  [ -d $t/aar/$n/res ] && S="$S -S $t/aar/$n/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/$n/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages ${P#:}:com.ralvirix.baseclient.v4:com.ralvirix.libs
