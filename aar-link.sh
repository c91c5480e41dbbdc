#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their resources
# are linked with the app's by Debian's aapt into target/app.ap_ (read by Robolectric), with an R class per package.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes gen
res="" pkgs=""
for aar in aar/*.aar; do
  dir=aar/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] || continue
  # aapt v1 reads no <id name=...>
  find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' {} +
  res="$res -S $dir/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ -J gen $res --extra-packages "${pkgs#:}"
javac -nowarn -d classes $(find gen -name R.java)
