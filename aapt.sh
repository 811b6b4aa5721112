# Compiles src/main/res with the AARs' res/ into R.java (target/gen) and target/res.apk (with the assets),
# and tells Robolectric where they are. The old support-library AARs stay out of the resource set.
set -e
cd "$(dirname "$0")"
T=target; L=libs/target/aar; mkdir -p $T/gen; rm -f $T/res.apk
S=""; X=""
for d in $L/*/; do
  p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  case "$p" in android.support.*|android.arch.*) continue;; esac
  [ -d $d/res ] && S="$S -S $d/res" && X="$X:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen --extra-packages ${X#:}:com.engine.sdk.core \
  -F $T/res.apk --min-sdk-version 21 --target-sdk-version 29 2>&1 | grep -v "^W/" || true
[ -f $T/res.apk ]
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.mibevel.rearviewmirror\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/res.apk" > $T/test-classes/com/android/tools/test_config.properties
