#!/bin/bash
# Unpacks the AAR libraries that Maven copied to target/aar/{main,test} (their classes into
# target/classes or target/test-classes) and builds R and target/resources.ap_ with Debian's aapt
# from src/main/res and the libraries' resources.
set -e
cd "$(dirname "$0")"
T=target
res=()
pkgs=(tv.ip.my tv.ip.platform)
for scope in main test; do
  out=$T/classes
  [ $scope = test ] && out=$T/test-classes
  mkdir -p $out
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -e $T/aar/main/$name.aar ] && continue
    dir=$T/aar/unpacked/$name
    rm -rf $dir
    mkdir -p $dir
    unzip -qo "$aar" -d $dir
    for jar in $dir/classes.jar $dir/libs/*.jar; do
      [ -e $jar ] && unzip -qo $jar -d $out
    done
    if [ $scope = main ]; then
      if [ -d $dir/res ]; then
        # Debian's aapt rejects <id name="x"/> in values files; <item type="id" name="x"/> is the same
        sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' $dir/res/values*/*.xml 2>/dev/null || true
        res+=(-S $dir/res)
      fi
      pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1))
    fi
  done
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
