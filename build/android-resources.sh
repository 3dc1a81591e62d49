#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the classes of the AARs that Maven copied to target/aars on
# the class path (main ones in target/classes, test-only ones in target/test-classes) and makes R
# and target/resources.ap_ (the app's resources, manifest and assets, read by Robolectric) with
# Debian's aapt, each AAR's resources beside the app's.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aars/test/*.aar; do
  name=$(basename "$aar" .aar) dir="$t/aar/$name"
  unzip -qo "$aar" -d "$dir"
  out="$t/test-classes"
  [ -e "$t/aars/main/$name.aar" ] && out="$t/classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  rm -f "$out/META-INF/MANIFEST.MF"
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt v1 takes no <id name="x"/>, and framework-res (API 29) lacks android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
