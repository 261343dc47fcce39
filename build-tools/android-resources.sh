#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:
#   android-resources.sh <basedir> <build directory> <android-all jar (for ids of framework attrs newer than framework-res)>
# 1. explodes the AARs that maven-dependency-plugin copied to target/aars/{main,test}
# 2. puts their classes.jar contents on the class paths (target/classes, target/test-classes)
# 3. compiles app + library resources with Debian's aapt into target/resources.ap_
#    and generates the R classes of the app and the libraries (--extra-packages); the committed
#    R.java stays out of the build, and its ids are pinned by res/values/public.xml
# 4. writes a test manifest and com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT=$(cd "$2" && pwd); ANDROID_ALL=$3
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
APP_PKG=raltevio.wallet
# the application id (BuildConfig.APPLICATION_ID); R and the classes stay in APP_PKG
APP_ID=is.raltevio.wallet
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

EXPL=$OUT/aars-exploded
rm -rf "$EXPL" "$OUT/aapt-gen" "$OUT/generated-sources/aapt-r" "$OUT/app-src"
mkdir -p "$EXPL" "$OUT/classes" "$OUT/test-classes" "$OUT/aapt-gen" "$OUT/generated-sources/aapt-r"

explode() { # $1 = aar file, $2 = scope (main|test), $3 = classes dir
  local rel=${1#"$OUT/aars/$2/"}; local dir=$EXPL/$2/${rel%.aar}
  mkdir -p "$dir"; unzip -qq -o "$1" -d "$dir"
  rm -f "$dir/lint.jar"
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$3"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d "$3"; done
  return 0
}
while IFS= read -r aar; do explode "$aar" main "$OUT/classes"; done < <(find "$OUT/aars/main" -name '*.aar' | sort)
while IFS= read -r aar; do
  rel=${aar#"$OUT/aars/test/"}
  [ -f "$OUT/aars/main/$rel" ] && continue          # already on the main class path
  explode "$aar" test "$OUT/test-classes"
done < <(find "$OUT/aars/test" -name '*.aar' | sort)

# aapt2 wrote the AARs' values files; aapt (v1) does not know some of its short forms
find "$EXPL" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e '
  s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;         # <id/> -> <item type="id"/>
'
rm -f "$OUT/classes/META-INF/MANIFEST.MF" "$OUT/test-classes/META-INF/MANIFEST.MF"

# resource dirs and packages of the libraries
RES_ARGS=(); PKGS=()
while IFS= read -r mf; do
  dir=$(dirname "$mf")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$mf" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  # a library needs its R class at run time when its R.txt lists anything
  if [ -s "$dir/R.txt" ] && [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
done < <(find "$EXPL" -name AndroidManifest.xml | sort)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd:)

# manifest for aapt and Robolectric: the app manifest plus the <activity> entries of the test-only AARs
# (ui-test-manifest's ComponentActivity, androidx.test.core's invoker activities).  In binary resource
# mode Robolectric parses the compiled manifest inside resources.ap_, so aapt must get the merged one.
mkdir -p "$OUT/test-manifest"
ACTS=$(find "$EXPL/test" -name AndroidManifest.xml -print0 | xargs -0 -r perl -0777 -ne 'print "$1\n" while /(<activity\b[^>]*\/>|<activity\b[^>]*>.*?<\/activity>)/gs')
ACTS="$ACTS" perl -0777 -pe 's{</application>}{$ENV{ACTS}\n    </application>}' "$BASE/src/main/AndroidManifest.xml" > "$OUT/test-manifest/AndroidManifest.xml"

# Debian's framework-res.apk is Android 10 (API 29).  Libraries name newer framework attributes
# (androidx.core: android:lStar, API 31).  Give aapt a second "android" package (id 0x01) that holds
# just the missing attributes, at their real ids taken from android-all's android.R$attr.
SUP=$OUT/android-supplement; rm -rf "$SUP"; mkdir -p "$SUP/res/values"
"$AAPT" dump resources "$FRAMEWORK" | sed -n 's/^ *spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$SUP/framework-attrs.txt"
{ # named in values (<attr name="android:x"/>, <item name="android:x">) or set in XML files and the manifest (android:x="...")
  find "$BASE/src/main/res" "$EXPL" -path '*/res/values*' -name '*.xml' -print0 \
    | xargs -0 -r grep -ohE 'name="android:[A-Za-z0-9_]+"' | sed 's/name="android://; s/"$//'
  find "$BASE/src/main/res" "$EXPL" -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -print0 \
    | xargs -0 -r grep -ohE '\bandroid:[A-Za-z0-9_]+[[:space:]]*=' | sed 's/^android://; s/[[:space:]]*=$//'
  grep -ohE '\bandroid:[A-Za-z0-9_]+[[:space:]]*=' "$BASE/src/main/AndroidManifest.xml" | sed 's/^android://; s/[[:space:]]*=$//'
} | sort -u > "$SUP/referenced-attrs.txt"
comm -23 "$SUP/referenced-attrs.txt" "$SUP/framework-attrs.txt" > "$SUP/missing-attrs.txt"
SUP_ARGS=()
if [ -s "$SUP/missing-attrs.txt" ]; then
  javap -constants -cp "$ANDROID_ALL" 'android.R$attr' \
    | sed -n 's/.* static final int \([A-Za-z0-9_]*\) = \(-\{0,1\}[0-9]*\);/\1 \2/p' > "$SUP/android-all-attrs.txt"
  {
    echo '<resources>'
    while read -r name; do
      id=$(awk -v n="$name" '$1 == n { print $2 }' "$SUP/android-all-attrs.txt")
      [ -n "$id" ] || { echo "android:$name is in no framework (framework-res nor android-all)" >&2; exit 1; }
      printf '  <attr name="%s"/>\n  <public type="attr" name="%s" id="0x%08x"/>\n' "$name" "$name" "$id"
    done < "$SUP/missing-attrs.txt"
    echo '</resources>'
  } > "$SUP/res/values/attrs.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$SUP/AndroidManifest.xml"
  "$AAPT" package -f -x -M "$SUP/AndroidManifest.xml" -S "$SUP/res" -F "$SUP/android-supplement.apk"
  SUP_ARGS=(-I "$SUP/android-supplement.apk")
  echo "android-resources: framework attributes added for aapt: $(paste -sd' ' "$SUP/missing-attrs.txt")"
fi

ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
"$AAPT" package -f -m --auto-add-overlay \
  -M "$OUT/test-manifest/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" "${SUP_ARGS[@]}" \
  "${ASSETS[@]}" \
  -J "$OUT/aapt-gen" \
  --extra-packages "$EXTRA" \
  --rename-manifest-package "$APP_ID" \
  -F "$OUT/resources.ap_" \
  2> >(grep -vE 'is beyond type entryCount|entry count inconsistent|is larger than entry count|Package not found for resource #0101' >&2)

# the committed R.java (out of the build) fixes ids that aapt must keep: res/values/public.xml pins them
r_ids() { awk '/class [a-z_]+ *\{/ { for (i = 1; i <= NF; i++) if ($i == "class") t = $(i+1) }
               match($0, /int +[A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) { s = substr($0, RSTART, RLENGTH); gsub(/^int +| /, "", s); print t "." tolower(s) }' "$1" | sort -u; }
APP_R_PATH=${APP_PKG//.//}/R.java
r_ids "$BASE/src/main/java/$APP_R_PATH" > "$OUT/aapt-gen/committed-ids.txt"
r_ids "$OUT/aapt-gen/$APP_R_PATH" > "$OUT/aapt-gen/aapt-ids.txt"
BAD=$(comm -23 "$OUT/aapt-gen/committed-ids.txt" "$OUT/aapt-gen/aapt-ids.txt")
[ -z "$BAD" ] || { echo "ids of the committed R.java that aapt did not assign (fix res/values/public.xml):" >&2; echo "$BAD" >&2; exit 1; }

# every generated R class (the app's and the libraries') -> a generated source root
(cd "$OUT/aapt-gen" && find . -name R.java -exec cp --parents {} "$OUT/generated-sources/aapt-r/" \;)

mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/test-manifest/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_merged_assets=$BASE/src/main/assets
android_custom_package=$APP_PKG
PROPS
echo "android-resources: $(( ${#RES_ARGS[@]} / 2 )) library res folders, R classes for $(echo "$EXTRA" | tr ':' '\n' | wc -l) library packages"
