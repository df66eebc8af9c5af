#!/usr/bin/env bash
# Does, for this Maven build, what the Android Gradle plugin would do: merges the classes of the
# .aar libraries (copied to target/aar by the pom) into target/classes, copies the sources that build
# (all of src/main/java less build/excluded.txt), makes R and the resource package with Debian's aapt,
# BuildConfig, and the test_config.properties through which Robolectric loads that package.
set -euo pipefail
base_url=$1
t=$2
excluded=$3
gen=$t/generated-sources
mkdir -p $t/classes $t/aar-x $t/test-classes/com/android/tools

for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  [ -e "$d/.done" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -qqo "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$d" >/dev/null 2>&1 || true
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d $t/classes -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' >/dev/null 2>&1 || true
  done
  # aapt (v1) knows ids only as <item type="id">, and its framework (API 29) has no android:lStar.
  [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' -e '/name="android:lStar"/d' {} +
  touch "$d/.done"
done

# The app's and tests' classes of an earlier build would sit on the compile classpath beside the sources, where
# a stale overload of a top-level function can win: they are compiled anew.
rm -rf $gen/main $gen/r $gen/rlib $t/classes/com/torsabex $t/test-classes/com/torsabex
mkdir -p $gen/main $gen/r/com/torsabex/emonote $gen/rlib
sed 's/ *#.*//;/^$/d' "$excluded" > $t/excluded.list
# Room's processor (kapt, in the pom) reads only the Room files: they stand apart.
room=com/torsabex/emonote/feature/diary/data/DiaryBody
printf '%s\n' ${room}{Entity,Dao,Database}.kt >> $t/excluded.list
tar -C src/main/java -cf - --exclude-from=$t/excluded.list . | tar -C $gen/main -xf -
rm -rf $gen/room; mkdir -p $gen/room
cp src/main/java/${room}{Entity,Dao,Database}.kt $gen/room/

cat > $gen/r/com/torsabex/emonote/BuildConfig.java <<JAVA
package com.torsabex.emonote;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.torsabex.emonote";
  public static final String BASE_URL = "$base_url";
  public static final boolean ENABLE_IDENTITY_VERIFICATION = true;
}
JAVA

res=(-S src/main/res)
pkgs=()
for d in $t/aar-x/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# Kotlin reads only the app's own R; the libraries' R classes go to javac alone.
for p in $gen/r/*; do [ "$p" = $gen/r/com ] || mv "$p" $gen/rlib/; done
for p in $gen/r/com/*; do [ "$p" = $gen/r/com/torsabex ] || { mkdir -p $gen/rlib/com; mv "$p" $gen/rlib/com/; }; done

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.torsabex.emonote
PROPS
