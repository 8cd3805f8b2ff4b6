#!/usr/bin/env bash
# Build step (run by pom.xml): puts the classes of each AAR dependency into the class
# output, and has Debian's aapt generate R (the project's and each AAR's) and pack the
# resources that Robolectric reads in binary resource mode.
# Args: <dir with the AARs> <classes dir> <R source dir> <resource apk>
set -euo pipefail
aars=$1 classes=$2 rdir=$3 apk=$4
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
	echo "prepare.sh: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2
	exit 1
}
mkdir -p "$classes" "$rdir"
res_args=() packages=()
# pom.xml copies the AARs anew each build: a folder without its AAR is of an old version
for dir in "$aars"/*/; do
	[ -f "${dir%/}.aar" ] || rm -rf "$dir"
done
for aar in "$aars"/*.aar; do
	dir=${aar%.aar}
	if [ ! -d "$dir" ]; then
		rm -rf "$dir" && mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		# aapt 1 takes no <id name="x"/> in values: write them as items
		find "$dir/res" -name '*.xml' -path '*/values*' -exec \
			sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
	fi
	[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
	if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
[ -d "$base/src/main/res" ] && res_args=(-S "$base/src/main/res" "${res_args[@]}")
extra=$(IFS=:; echo "com.drarevel.android.video${packages[*]:+:${packages[*]}}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
	"${res_args[@]}" -I "$framework" -J "$rdir" -F "$apk" --extra-packages "$extra"
