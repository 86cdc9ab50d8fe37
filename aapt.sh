#!/bin/bash
# Android resource step of the build (run by Maven in generate-sources): unpacks the AARs' classes
# into target/classes, compiles src/main/res and the AARs' res with Debian's aapt into R.java for
# every package and target/resources.ap_ (with src/main/assets), and points Robolectric at them.
set -e
cd "$(dirname "$0")"
out=target; mkdir -p $out/classes $out/generated-sources/r $out/test-classes/com/android/tools
res=(); pkgs=(com.sdk com.decodelibrary)
[ -d src/main/res ] && res+=(-S src/main/res)
[ -d src/main/assets ] && res+=(-A src/main/assets)
for a in $out/aar/*.aar; do d=$out/aar/$(basename $a .aar); [ -d $d ] || { mkdir -p $d; (cd $d && unzip -qo ../$(basename $a)); sed -i 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g' $d/res/values/values.xml 2>/dev/null || true; }; done
for d in $out/aar/*/; do
  [ -f $d/classes.jar ] && (cd $out/classes && unzip -qo ../../$d/classes.jar -x 'META-INF/*' >/dev/null)
  [ -d $d/res ] && res+=(-S $d/res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); [ -n "$p" ] && pkgs+=($p)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(IFS=:; echo "${pkgs[*]}") \
  -J $out/generated-sources/r -F $out/resources.ap_
cat > $out/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.torrovik.cardterminal
P
