#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources).
#  1. unzip every AAR that the dependency plugin copied (main and test),
#  2. put each AAR's classes.jar (and libs/*.jar) into target/classes or target/test-classes,
#  3. aapt: one resource table for app + library res, R.java for the app and every library package,
#  4. write com/android/tools/test_config.properties for Robolectric.
#  5. BuildConfig for the app package.
# usage: android-build.sh <basedir> <build-dir> <app-package> <flavor>
set -euo pipefail
base=$1; build=$2; app_pkg=$3; flavor=${4:-play}
aars=$build/aars
gen=$build/generated-sources/r
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=$base/src/main/AndroidManifest.xml
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$gen" "$aars/main" "$aars/test" "$aars/res-filtered"
mkdir -p "$gen" "$build/classes" "$build/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
extra_pkgs=()
for kind in main test; do
  dest=$build/classes; [ $kind = test ] && dest=$build/test-classes
  for f in "$aars/$kind-files"/*.aar; do
    [ -e "$f" ] || continue
    d=$aars/$kind/$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # AAR res is written for aapt2; Debian's aapt (1) rejects the shorthand <id name="x"/>:
      # rewrite it to <item type="id" name="x"/> in a copy
      fr=$aars/res-filtered/$(basename "$d")
      mkdir -p "$fr"; cp -r "$d/res/." "$fr/"
      find "$fr" -path '*/values*/*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$fr")
    fi
    # a library needs its own R class when its R.txt is not empty
    if [ -s "$d/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; then extra_pkgs+=("$pkg"); fi
  done
done

# Debian's framework-res.apk is API 29; androidx.core's styleable ColorStateListItem names android:lStar (API 31).
# A second include, a tiny "android" package built with aapt -x, declares that attr at its real id
# (android.R.attr.lStar = 0x01010647 in android-all), so R.styleable stays complete and ids are right.
# aapt then warns "entry index(1607) is beyond type entryCount(1543)": harmless.
stub=$build/android-newer-attrs
mkdir -p "$stub/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$stub/AndroidManifest.xml"
cat > "$stub/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub/android-newer-attrs.apk"

# No manifest merger here. In binary-resources mode Robolectric registers activities from the manifest
# compiled INTO the resource apk, so build the apk from a test manifest that also declares the activity
# of androidx.compose.ui:ui-test-manifest, so createComposeRule() (ComponentActivity) works too.
test_manifest=$build/test-manifest/AndroidManifest.xml
mkdir -p "$(dirname "$test_manifest")"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$manifest" > "$test_manifest"

extra=$(printf '%s\n' "${extra_pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$test_manifest" -I "$framework" -I "$stub/android-newer-attrs.apk" \
  "${res_args[@]}" \
  -J "$gen" --extra-packages "$extra" \
  -F "$build/resources.ap_" 2> "$build/aapt.log" || { cat "$build/aapt.log" >&2; exit 1; }
grep -v '^ResourceType W' "$build/aapt.log" >&2 || true


cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$test_manifest
android_resource_apk=$build/resources.ap_
android_custom_package=$app_pkg
PROPS
mkdir -p "$gen/${app_pkg//.//}"
cat > "$gen/${app_pkg//.//}/BuildConfig.java" <<JAVA
package $app_pkg;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "$app_pkg";
    public static final String FLAVOR = "$flavor";
}
JAVA
echo "android-build: $(ls "$aars/main" | wc -l) main AARs, $(ls "$aars/test" 2>/dev/null | wc -l) test AARs, R for $app_pkg + ${#extra_pkgs[@]} library packages"
