#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied (target/aar/main, target/aar/test) on the class
# path, and packages src/main/res with the AARs' resources through Debian's aapt: the resource apk
# and manifest that Robolectric loads, and R for the packages that read them.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "android.sh: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2
  exit 1
}
res_args=()
packages=expo.modules.notifications
for scope in main test; do
  classes=$out/classes
  [ "$scope" = test ] && classes=$out/test-classes
  mkdir -p "$classes"
  for aar in "$out"/aar/"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    # A test AAR that the app also has is already unpacked.
    [ "$scope" = test ] && [ -e "$out/aar/main/$name.aar" ] && continue
    dir=$out/aar-unpacked/$name
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # The *.kotlin_module files in META-INF stay: Kotlin needs them for top-level functions.
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      # aapt v1 reads neither <id name=".."/> nor the lStar attribute of newer platforms.
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res_args+=(-S "$dir/res")
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
  done
done
rm -rf "$out/generated-sources/r"
mkdir -p "$out/generated-sources/r"
# Android 10's aapt knows no "health" service type (API 34): it packages a copy without it, and
# Robolectric reads src/main/AndroidManifest.xml itself.
sed 's/ android:foregroundServiceType="health"//' src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
# --custom-package: aapt writes no R for com.taldavio.app, whose committed R stays the only one.
aapt package -f -m --auto-add-overlay \
  -M "$out/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  -I "$framework" -F "$out/resources.ap_" -J "$out/generated-sources/r" \
  --custom-package expo.modules.nytosleep --extra-packages "$packages"
