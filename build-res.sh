#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes into the class output), then runs Debian's aapt
# over the app's and the AARs' resources: an R class for each package, and the resource apk.
# Usage: build-res.sh AAR_DIR R_SOURCE_DIR CLASSES_DIR RESOURCE_APK
set -e
aars=$1 r=$2 classes=$3 apk=$4
mkdir -p "$r" "$classes"
res=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'; fi
  if [ -d "$dir/res" ]; then
    # aapt v1 reads <item type="id"/>, not aapt2's <id/>
    if [ -f "$dir/res/values/values.xml" ]; then
      sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$dir/res/values/values.xml"
    fi
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets \
  -J "$r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$apk"
# The committed R.java, with its pinned ids, is the app's only R
rm "$r/com/alreno/upgrade/R.java"
