#!/bin/bash
# Generates what the Android toolchain would: unpacks the aars, Java from the AIDL files, the
# torrent engine stand-in (stubs/torrent_adpater), R and
# the resource package (Debian's aidl and aapt), and Robolectric's test_config.properties.
set -e
target="$1"
java_home="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"
main="$root/src/main"
gen="$target/generated-sources"
framework=/usr/share/android-framework-res/framework-res.apk

for aar in actionbarsherlock monitor; do
	rm -rf "$target/aar/$aar"
	unzip -qo "$target/aar/$aar.aar" -d "$target/aar/$aar"
done
mkdir -p "$target/classes"
unzip -qo "$target/aar/actionbarsherlock/classes.jar" -d "$target/classes" -x 'META-INF/*'

rm -rf "$gen/aidl" "$gen/r"
mkdir -p "$gen/aidl" "$gen/r"
find "$main/aidl" -name '*.aidl' | while read -r f; do
	aidl -I"$main/aidl" -o"$gen/aidl" "$f"
done

aapt package -f -m --auto-add-overlay --extra-packages com.actionbarsherlock \
	-M "$main/AndroidManifest.xml" -S "$main/res" -S "$target/aar/actionbarsherlock/res" \
	-I "$framework" -J "$gen/r" -F "$target/resources.ap_"

# the torrent engine stand-in, beside Debian's libcrypto and libssl that libTorrent loads first
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -Wall -Wno-deprecated-declarations -I"$java_home/include" -I"$java_home/include/linux" \
	-o "$target/native/libtorrent_adpater.so" "$root/stubs/torrent_adpater/torrent_adpater.c" -lcrypto -lpthread
for lib in crypto ssl; do
	ln -sf "$(gcc -print-file-name=lib$lib.so)" "$target/native/lib$lib.so"
done

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_custom_package=com.TorvoVio.aDownloader
PROPS
