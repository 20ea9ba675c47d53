# Run by mvn (generate-sources): unpacks the AARs that maven-dependency-plugin copied, puts their
# classes beside the app's, and has Debian's aapt make R for the app and each library with res/,
# the resources apk, and the test config through which Robolectric finds them.
set -e
cd target/aar
S=""; P=""
for a in *.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d ../classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
T=$(cd ../.. && pwd)
mkdir -p ../r ../test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M "$T/src/main/AndroidManifest.xml" -S "$T/src/main/res" $S \
  -I /usr/share/android-framework-res/framework-res.apk -J ../r --extra-packages "${P#:}" -F ../app.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.brivaro.smartpagos\n' \
  "$T/target/app.ap_" "$T/src/main/AndroidManifest.xml" > ../test-classes/com/android/tools/test_config.properties
