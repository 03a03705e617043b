#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml), with the build directory and the excluded sources as arguments.
# 1. Unpacks each AAR of target/aars into target/aars/<name>/ and its classes (and libs/*.jar) into
#    target/classes, or target/test-classes for androidx.test's, so that they are on the class path.
# 2. Stages src/main/java and the library stand-ins of stubs/lib into target/src, less the excluded sources
#    (pom.xml's excluded.sources).
# 3. Stages src/main/assets into target/assets with oui.xml, the manufacturer table of host information
#    (<key>OUI</key><string>organisation</string> pairs), made from the IEEE registry of Debian's ieee-data.
#    Links res/ and those assets of the app and of each unpacked AAR with Debian's aapt
#    (-I framework-res.apk from android-framework-res): R.java for the app and every AAR package,
#    and target/resources.ap_ for Robolectric, with the test_config.properties that points it there.
# 4. Builds stubs/native/libvnc and stubs/native/libfreerdp into target/native (on java.library.path in the tests).
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
tgt=${1:-$root/target}
for f in "$tgt"/aars/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] && continue
  unzip -q -o "$f" -d "$d"
  out=$tgt/classes; case $(basename "$d") in monitor-*) out=$tgt/test-classes ;; esac
  mkdir -p "$out"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out"
  done
done

rm -rf "$tgt/src" && mkdir -p "$tgt/src"
cp -al src/main/java/. "$tgt/src/"
[ -d stubs/lib ] && cp -al stubs/lib/. "$tgt/src/"
for pattern in ${2:-}; do
  rm -rf "$tgt/src/"$pattern
done

assets=$tgt/assets
rm -rf "$assets" && mkdir -p "$assets"
cp -r src/main/assets/. "$assets/"
{
  echo '<?xml version="1.0" encoding="UTF-8"?>'
  echo '<plist><dict>'
  sed -n 's/^\([0-9A-F]\{6\}\)[[:space:]]*(base 16)[[:space:]]*\(.*[^[:space:]]\)[[:space:]]*$/\1\t\2/p' /usr/share/ieee-data/oui.txt |
    sed 's/&/\&amp;/g; s/</\&lt;/g; s/>/\&gt;/g; s/^\([^\t]*\)\t\(.*\)$/<key>\1<\/key><string>\2<\/string>/'
  echo '</dict></plist>'
} > "$assets/oui.xml"

gen=$tgt/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
args=() pkgs=()
for aar in "$tgt"/aars/*/; do
  [ -f "$aar/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$aar/res" ]; then
    # aapt v1 refuses <id name="x"/> in values
    grep -rl '<id name=' "$aar/res" 2>/dev/null | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' || true
    args+=(-S "$aar/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" com.lorlara.garnelia | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$gen" -F "$tgt/resources.ap_"

# the JNI side of the `vnc` native library (stubs/native/libvnc, onto Debian's libvncclient)
[ -f "$tgt/native/libvnc.so" ] || bash stubs/native/libvnc/build.sh "$tgt/native"
# and of FreeRDP's Java API (stubs/native/libfreerdp, onto Debian's libfreerdp 2)
[ -f "$tgt/native/libfreerdp-jni.so" ] || bash stubs/native/libfreerdp/build.sh "$tgt/native"

cfg=$tgt/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<CFG
android_resource_apk=$tgt/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=net.garnelia
CFG
