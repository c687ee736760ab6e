#!/usr/bin/env bash
# Links the app's resources (src/main/AndroidManifest.xml, src/main/res) and the unpacked AARs' res/
# with Debian's aapt into target/android/resources.ap_, the resource table that Robolectric loads
# (through target/test-classes/com/android/tools/test_config.properties). Writes the libraries' R
# classes (AARs ship none) from each AAR's R.txt with the linked ids into
# target/generated-sources/aar-r, which javac compiles. The app's own R classes are the checked-in
# R.java files: their ids are pinned in res/values/public.xml and checked here against the table.
# Usage: link-resources.sh <basedir> <target dir> <android-all jar>   (after unpack-aars.sh)
set -euo pipefail
base="$1"; target="$2"; android_all="$3"
framework=/usr/share/android-framework-res/framework-res.apk
package=me.quanebex.colorprism2
out="$target/android"; gen="$target/generated-sources/aar-r"
mkdir -p "$out"

# Nothing to do while the table is newer than everything it is made of.
newer() { find "$@" -newer "$out/resources.ap_" -print -quit; }
if [ -f "$out/resources.ap_" ] && [ -f "$target/test-classes/com/android/tools/test_config.properties" ] \
    && [ -z "$(newer "$0" "$base/src/main/AndroidManifest.xml" "$base/src/main/res" "$target"/aar/unpacked/*/.done \
      $(find "$base/src/main/java" -name R.java))" ]; then
  exit 0
fi
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "link-resources.sh: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2
  exit 1
}

# 1. framework-res.apk is API 29. The AARs also name newer framework resources (android:lStar,
# @android:color/system_*): a stub package "android" holds each public resource of android.R in
# android-all (the SDK that Robolectric runs) that framework-res.apk lacks, with its real id and a
# dummy value, so that the linked ids agree with the framework at run time.
stub="$out/framework-stub.apk"
if [ ! -f "$stub" ] || [ "$android_all" -nt "$stub" ]; then
  rm -rf "$out/stub"; mkdir -p "$out/stub/res/values"
  classes=$(unzip -Z1 "$android_all" | grep -E '^android/R\$[a-z]+\.class$' | grep -v styleable | sed 's#/#.#;s#\.class$##')
  # shellcheck disable=SC2086
  javap -constants -cp "$android_all" $classes > "$out/stub/android-R.txt"
  aapt dump resources "$framework" 2>/dev/null | awk '/spec resource/ { sub(/^android:/, "", $4); sub(/:$/, "", $4); print $4 }' \
    > "$out/stub/framework-res.txt"
  awk '
    FNR == NR { split($0, a, "/"); gsub(/\./, "_", a[2]); have[a[1] "/" a[2]] = 1; next }
    /^public final class android.R\$/ { type = $4; sub(/.*\$/, "", type); next }
    /public static final int [A-Za-z0-9_]+ = -?[0-9]+;/ {
      name = $5; id = $7; sub(/;/, "", id); id = id + 0
      if ((type "/" name) in have) next
      t = int(id / 65536) % 256; n[type, t]++; ids[type, name] = id; types[type] = 1
    }
    END {
      print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>"
      for (key in ids) {
        split(key, k, SUBSEP); type = k[1]; name = k[2]; id = ids[key]; t = int(id / 65536) % 256
        # Flagged fields stand outside their type block: keep only ids in the type most of them use.
        best = 0; for (tk in n) { split(tk, x, SUBSEP); if (x[1] == type && n[tk] > best) { best = n[tk]; bt = x[2] } }
        if (t != bt) continue
        res = name; if (type == "style") gsub(/_/, ".", res)
        v = ""
        if (type == "attr") v = "<attr name=\"" res "\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>"
        else if (type == "color" || type == "drawable") v = "<" type " name=\"" res "\">#00000000</" type ">"
        else if (type == "string") v = "<string name=\"" res "\">" res "</string>"
        else if (type == "dimen") v = "<dimen name=\"" res "\">0dp</dimen>"
        else if (type == "bool") v = "<bool name=\"" res "\">false</bool>"
        else if (type == "integer") v = "<integer name=\"" res "\">0</integer>"
        else if (type == "id") v = "<item type=\"id\" name=\"" res "\"/>"
        else if (type == "style") v = "<style name=\"" res "\"/>"
        else if (type == "array") v = "<array name=\"" res "\"/>"
        if (v == "") continue
        printf "  %s\n  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", v, type, res, id
      }
      print "</resources>"
    }' "$out/stub/framework-res.txt" "$out/stub/android-R.txt" > "$out/stub/res/values/stub.xml"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' \
    > "$out/stub/AndroidManifest.xml"
  aapt package -f -x -M "$out/stub/AndroidManifest.xml" -S "$out/stub/res" -F "$stub.tmp"
  mv "$stub.tmp" "$stub"
fi

# 2. aapt (v1) reads no <id name="x"/>, the short form that aapt2 writes: use <item type="id">.
for dir in "$target"/aar/unpacked/*/; do
  [ -d "$dir/res" ] && [ ! -f "$dir/.res-fixed" ] || continue
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  touch "$dir/.res-fixed"
done

# 3. The manifest as the merger would leave it: placeholders filled, tools:node="remove" elements
# gone (they stand on one line; the libraries' manifests are not merged in), and the test host
# activity that ui-test-manifest adds, so that Compose tests' createComposeRule() can start it.
grep 'tools:node="remove"' "$base/src/main/AndroidManifest.xml" | grep -qv '/>' \
  && { echo "link-resources.sh: keep each tools:node=\"remove\" element on one line" >&2; exit 1; }
sed -e "s/\${applicationId}/$package/g" -e '/tools:node="remove"/d' \
  -e 's#^\( *\)</application>#\1    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n&#' \
  "$base/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"

# 4. Link: the app's res first (it wins), then each AAR's as an overlay.
res_dirs=(-S "$base/src/main/res")
for dir in "$target"/aar/unpacked/*/res; do res_dirs+=(-S "$dir"); done
rm -rf "$out/r"; mkdir -p "$out/r"
if ! aapt package -f -m --auto-add-overlay --no-version-vectors -M "$out/AndroidManifest.xml" \
    -I "$framework" -I "$stub" -F "$out/resources.ap_.tmp" -J "$out/r" --output-text-symbols "$out" \
    "${res_dirs[@]}" > "$out/aapt.log" 2>&1; then
  grep -v 'is beyond type entryCount\|entry count inconsistent' "$out/aapt.log" >&2; echo "link-resources.sh: aapt failed" >&2; exit 1
fi
grep -v 'is beyond type entryCount\|entry count inconsistent' "$out/aapt.log" || true

# 5. Each checked-in R.java must agree with the table.
find "$base/src/main/java" -name R.java -exec awk '
  FNR == NR { id[$2 "." $3] = $4; next }
  /class [a-z]+ \{/ { type = $(NF - 1) }
  /public static (final )?int [A-Za-z0-9_]+ = 0x/ {
    name = $(NF - 2); v = $NF; sub(/;/, "", v)
    if (id[type "." name] != v) { printf "%s: %s.%s is %s, the table has %s\n", FILENAME, type, name, v, id[type "." name]; bad = 1 }
  }
  END { exit bad }' "$out/R.txt" {} + >&2 || { echo "link-resources.sh: pin the ids above in src/main/res/values/public.xml" >&2; exit 1; }

# 6. The libraries' R classes: each AAR's symbols with the linked ids (one class per package).
rm -rf "$gen"; mkdir -p "$gen"
for dir in "$target"/aar/unpacked/*/; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ "$pkg" = "$package" ] && continue
  cat "$dir/R.txt" >> "$out/symbols-$pkg.txt.tmp"
done
for list in "$out"/symbols-*.txt.tmp; do
  [ -f "$list" ] || continue
  pkg=$(basename "$list" .txt.tmp); pkg=${pkg#symbols-}
  mkdir -p "$gen/${pkg//.//}"
  awk -v pkg="$pkg" '
    FNR == NR { k = $2 " " $3; line[k] = $0; next }
    { k = $2 " " $3; if (!(k in line)) { print pkg ": " k " is not in the table" > "/dev/stderr"; next } if (!seen[k]++) print line[k] }' "$out/R.txt" "$list" | sort -k2,2 -k3,3 | awk -v pkg="$pkg" '
    BEGIN { printf "package %s;\n\npublic final class R {\n  private R() {\n  }\n", pkg }
    $2 != type { if (type != "") print "  }"; type = $2; printf "\n  public static final class %s {\n    private %s() {\n    }\n\n", type, type }
    { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); printf "    public static final %s %s = %s;\n", $1, $3, v }
    END { if (type != "") print "  }"; print "}" }' > "$gen/${pkg//.//}/R.java"
  rm -f "$list"
done

# 7. Robolectric's build-system settings (robolectric.org, "Build System Integration").
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$out/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$package
EOF
mv "$out/resources.ap_.tmp" "$out/resources.ap_"
