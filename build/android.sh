#!/usr/bin/env bash
# Android build steps Maven has no plugin for: the classes of each aar, R for the app and its
# libraries (Debian's aapt), BuildConfig, and the resources apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.lannoren.appmakerstorenative

[ -f build/kae/target/kotlin-android-extensions-unshaded.jar ] || mvn -q -f build/kae/pom.xml package

# R changes with the resources, and compilers inline its ids: every build compiles the app and its tests anew.
rm -rf $T/main-src $T/kotlin-classes $T/classes/com/lannoren $T/classes/com/mobilesapp $T/test-classes/com
mkdir -p $T/classes $T/test-aar-classes $T/aar-res $T/generated-sources/r $T/test-classes/com/android/tools
res_args=(-S src/main/res -A src/main/assets)
packages=$APP_PACKAGE
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  case "$aar" in
    */test/*) [ -f "$T/aar/main/$name.aar" ] && continue; dest=$T/test-aar-classes ;;
    # AndroidX's Fragment would take the support Fragment's place in kotlinx.android.synthetic: only the tests run with
    # it (Play services' GoogleApiClient.Builder links to its FragmentActivity).
    */fragment-1.*) dest=$T/test-aar-classes ;;
    *) dest=$T/classes ;;
  esac
  work=$T/aar-res/$name
  rm -rf "$work" && mkdir -p "$work" && unzip -qo "$aar" -d "$work"
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  [ "$dest" = "$T/classes" ] || continue
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)
  # AndroidX sits beside the support library and redefines its attributes: its code gets R, its resources stay out.
  case "$package" in androidx.*) ;; *) [ -d "$work/res" ] && res_args+=(-S "$work/res") ;; esac
  [ -n "$package" ] && packages="$packages:$package"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -I $FRAMEWORK \
  -J $T/generated-sources/r --extra-packages "$packages" -F $T/resources.ap_

mkdir -p $T/generated-sources/r/com/lannoren/appmakerstorenative
cat > $T/generated-sources/r/com/lannoren/appmakerstorenative/BuildConfig.java <<JAVA
package com.lannoren.appmakerstorenative;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mobilesapp.appLandBcompany";
}
JAVA

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$APP_PACKAGE
PROPS
