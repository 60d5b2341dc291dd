#!/usr/bin/env bash
# Android resources and AAR classes for a Maven build (no Gradle, no Android SDK).
# Run by maven-antrun-plugin in generate-sources, after maven-dependency-plugin has
# copied the AARs into <build>/aars (compile+runtime scope) and <build>/aars-test (test scope).
#  1. unpacks each AAR to <build>/aar/<name>/ and extracts its classes.jar (and libs/*.jar)
#     into <build>/classes (main) or <build>/test-classes (test): both are on Maven's class paths;
#  2. links src/main/res + every AAR's res/ with aapt v1 against Debian's API 29 framework-res:
#     R.java for the app and each library package -> <build>/generated-sources/r,
#     resource apk (resources.arsc + binary manifest + assets) -> <build>/resources.ap_;
#  3. writes Robolectric's com/android/tools/test_config.properties (absolute paths).
# Usage: bash src/build/android-res.sh <project-basedir> <build-dir>
set -euo pipefail
cd "$1"
B=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml
U=$B/aar
rm -rf "$U" "$B/generated-sources/r" "$B/merged-assets"
mkdir -p "$U" "$B/generated-sources/r" "$B/merged-assets" "$B/classes" "$B/test-classes"

jarx() {  # jarx <jar> <dest>: extract all but the manifest (unzip exits 11 when the -x pattern matched nothing)
  local rc=0
  unzip -qo "$1" -x META-INF/MANIFEST.MF -d "$2" 2>/dev/null || rc=$?
  if [ "$rc" -ne 0 ] && [ "$rc" -ne 11 ]; then echo "unzip $1 failed ($rc)" >&2; return "$rc"; fi
}
unpack() {  # unpack <aar> <classes-dest>; prints the unpacked folder
  local d="$U/$(basename "$1" .aar)" j
  mkdir -p "$d"; unzip -qo "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then jarx "$j" "$2"; fi
  done
  echo "$d"
}

RES=(-S src/main/res) PKGS=()
for f in "$B"/aars/*.aar; do
  [ -f "$f" ] || continue
  d=$(unpack "$f" "$B/classes")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not know aapt2's <id name=".."/> shorthand (lifecycle 2.3, savedstate 1.1 use it)
    find "$d/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
  if [ -d "$d/assets" ]; then cp -R "$d/assets/." "$B/merged-assets/"; fi
done
for f in "$B"/aars-test/*.aar; do
  if [ -f "$f" ]; then unpack "$f" "$B/test-classes" >/dev/null; fi
done
if [ -d src/main/assets ]; then cp -R src/main/assets/. "$B/merged-assets/"; fi   # app assets win

PKGS+=(com.pn.sdk)   # the SDK's code imports com.pn.sdk.R
EXTRA=$(IFS=:; echo "${PKGS[*]}")
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
echo "aapt: ${#PKGS[@]} library packages: $EXTRA"
# -S: first wins; later (library) folders are overlays, --auto-add-overlay adds what only they define
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" \
  "${RES[@]}" -A "$B/merged-assets" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$B/generated-sources/r" -F "$B/resources.ap_"

# Robolectric 4.18.1 reads exactly these three keys (assets come from the apk)
mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$B/resources.ap_
android_custom_package=$APP_PKG
PROPS
