#!/usr/bin/env bash
# Android resource step of the Maven build (phase generate-sources): unpacks the AARs that Maven
# copied, compiles res/ with Debian's aapt v1 into target/resources.ap_ and the libraries' R
# classes, keeping the ids of the checked-in R.java files, and points Robolectric at the result.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
t=$root/target
fw=/usr/share/android-framework-res/framework-res.apk
gen=$t/generated-sources/r
work=$t/aar/x
rm -rf "$work" "$gen" "$t/res-app" "$t/symbols"
mkdir -p "$work" "$gen" "$t/symbols" "$t/classes" "$t/test-classes/com/android/tools"

resdirs=()
packages=()

unjar() { # jar, destination
  unzip -q -o "$1" -d "$2"
  rm -rf "$2/META-INF/MANIFEST.MF" "$2/META-INF/versions" "$2/module-info.class"
}

fix_res() { # AAR resources were made for aapt2; rewrite the three forms aapt v1 refuses
  find "$1" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
  find "$1" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
}

for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  if [ -f "$t/aar/main/$name.aar" ]; then dest=$t/classes; main=1; else dest=$t/test-classes; main=0; fi
  d=$work/$name
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unjar "$jar" "$dest"; fi
  done
  if [ "$main" = 1 ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    fix_res "$d/res"
    resdirs+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

# The app's resources, with every id of the checked-in R defined so that it can be pinned.
cp -r src/main/res "$t/res-app"
rfiles=(src/main/java/com/selroza/player/R.java src/main/java/androidx/recyclerview/R.java)
{
  echo '<resources>'
  awk '/class id /{f=1} /class [a-z]+ /&&!/class id /{f=0} f&&/static int /{print $4}' "${rfiles[0]}" |
    sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > "$t/res-app/values/pinned_ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
run_aapt() { # output symbols folder, extra aapt arguments
  local out=$1; shift
  aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$fw" \
    -S "$t/res-app" "${resdirs[@]}" -m -J "$gen" --extra-packages "$extra" \
    --output-text-symbols "$out" "$@"
}

# Pass 1 lists what exists; pass 2 pins the checked-in ids of what exists.
mkdir -p "$t/symbols/first"
run_aapt "$t/symbols/first"
awk '$1 == "int" && $2 != "styleable" {print $2, $3}' "$t/symbols/first/R.txt" | sort -u > "$t/symbols/exists"
awk '
  /class [a-z]+ /{type=$5}
  /static int / && type != "styleable" {sub(/;$/, "", $6); print type, $4, $6}
' "${rfiles[@]}" | sort -u > "$t/symbols/pinned"
python3 - "$t/symbols/exists" "$t/symbols/pinned" "$t/res-app/values/public.xml" <<'PY'
import sys
exists = set(tuple(l.split()) for l in open(sys.argv[1]))
out = ['<resources>']
used, pinned_types = set(), set()
for line in open(sys.argv[2]):
    typ, name, rid = line.split()
    if typ != 'id' and (typ, name) not in exists:
        continue
    real = name.replace('_', '.') if typ == 'style' else name
    out.append(f'  <public type="{typ}" name="{real}" id="{rid.lower()}"/>')
    used.add(int(rid, 16) >> 16 & 0xff)
    pinned_types.add(typ)
# aapt v1 needs type 0x01 to be attr or empty: every other type gets a free id from 0x02 up.
free = (i for i in range(2, 0x100) if i not in used)
for typ in sorted({t for t, _ in exists} - pinned_types):
    first = min(n for t, n in exists if t == typ)
    out.append(f'  <public type="{typ}" name="{first}" id="0x7f{next(free):02x}0000"/>')
out.append('</resources>')
open(sys.argv[3], 'w').write('\n'.join(out) + '\n')
PY
run_aapt "$t/symbols" -F "$t/resources.ap_"
rm -f "$gen"/com/selroza/player/R.java "$gen"/com/selroza/player/tv/R.java "$gen"/androidx/recyclerview/R.java

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.selroza.player
PROPS
