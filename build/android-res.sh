#!/usr/bin/env bash
# Links the app's resources with aapt (v1) for Robolectric: resource APK, merged manifest,
# R classes of the AAR packages, and com/android/tools/test_config.properties.
# Usage: android-res.sh <project basedir> <build dir>   (AARs copied to <build dir>/aar/{main,test})
set -euo pipefail
base=$1 out=$2
app_pkg=com.fenrilin.driverpartner
keep_r=" $app_pkg androidx.recyclerview androidx.viewpager "   # their R.java are in src/main/java
fw=/usr/share/android-framework-res/framework-res.apk          # API 29, from Debian's android-framework-res
w=$out/aapt gen=$out/generated-sources/aapt
rm -rf "$w" "$gen"; mkdir -p "$w/res/values" "$w/lib" "$gen"

# Unpack each AAR; its classes.jar (and libs/*.jar) go into the output folder that Maven puts on
# the class path: target/classes for main AARs, target/test-classes for test-only ones.
for scope in main test; do
  classes=$out/classes; [ $scope = test ] && classes=$out/test-classes
  mkdir -p "$classes"
  for j in "$out/aar/$scope"/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$classes"; done
  for a in "$out/aar/$scope"/*.aar; do
    d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$classes"; done
  done
done

# App resources, plus values/public.xml pinning the ids written in the committed R.java files
# (aapt v1 wants each pinned id also declared as a value, not only as @+id in a layout).
[ -d "$base/src/main/res" ] && cp -r "$base/src/main/res/." "$w/res/"
{ echo '<resources>'
  cat "$base"/src/main/java/com/fenrilin/driverpartner/R.java "$base"/src/main/java/androidx/*/R.java |
  perl -ne 'if (/final class (\w+) \{/) { $t = $1 } elsif ($t ne "styleable" && /public static int (\w+) = (\d+);/) {
      ($n = $1) =~ tr/_/./ if $t eq "style"; $n = $1 if $t ne "style";
      printf qq(  <public type="%s" name="%s" id="0x%08x"/>\n), $t, $n, $2;
      print qq(  <item type="id" name="$n"/>\n) if $t eq "id" }' | sort -u
  echo '</resources>'; } > "$w/res/values/public.xml"

# Library resources and manifests (main AARs first, then test-only ones).
S=(-S "$w/res") pkgs=() comps=""
for d in "$out"/aar/main/*/ "$out"/aar/test/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(perl -0777 -ne 'print $1 if /\bpackage="([^"]+)"/' "$d/AndroidManifest.xml")
  [[ $keep_r == *" $pkg "* ]] || pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    n=$w/lib/$(basename "$d"); cp -r "$d/res" "$n"
    # aapt v1 knows no <id name=".."/> shorthand, and the API 29 framework-res has no android:lStar.
    find "$n" -name '*.xml' -exec perl -pi -e 's{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g; $_ = "" if /android:lStar/' {} +
    S+=(-S "$n")
  fi
  comps+=$(perl -0777 -ne 'print $1 if m{<application\b[^>]*?(?<!/)>(.*?)</application>}s' "$d/AndroidManifest.xml")
done
# Crude manifest merge: the AARs' <application> children go into the app's <application>.
# The API 29 framework-res has no android:dataExtractionRules (API 31): dropped in the copy.
COMPS=$comps perl -0777 -pe '
  s{\s*android:dataExtractionRules="[^"]*"}{};
  s{</application>}{$ENV{COMPS}</application>};
  s{<provider\b[^>]*androidx\.startup\.InitializationProvider[^>]*(?:/>|>.*?</provider>)}{}gs;
  s{<manifest\b(?![^>]*xmlns:tools)}{<manifest xmlns:tools="http://schemas.android.com/tools"};
  s{\$\{applicationId\}}{'"$app_pkg"'}g' "$base/src/main/AndroidManifest.xml" > "$w/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --non-constant-id -M "$w/AndroidManifest.xml" "${S[@]}" -I "$fw" \
  -J "$gen" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F "$w/resources.ap_"
rm -f "$gen/com/fenrilin/driverpartner/R.java" "$gen/androidx/recyclerview/R.java" "$gen/androidx/viewpager/R.java"

mkdir -p "$out/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$w/AndroidManifest.xml" "$w/resources.ap_" "$app_pkg" > "$out/test-classes/com/android/tools/test_config.properties"
