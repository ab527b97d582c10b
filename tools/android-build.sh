#!/usr/bin/env bash
# Run by Maven (antrun, phase generate-sources) after maven-dependency-plugin has copied every
# AAR into $AARS/{compile,test}/*.aar. Needs Debian's `aapt` and `android-framework-res`.
#  0. each AAR is unzipped to $AARS/unzipped/{main,test}/<name>/
#  1. classes.jar (+ libs/*.jar) of main AARs -> $CLASSES, of test-only AARs -> $TEST_CLASSES
#  2. aapt: app res + all AAR res + assets -> $AAPT_OUT/resources.ap_ (for Robolectric),
#     R.java for every AAR package -> $AAPT_GEN (the app's own R.java is hand-written).
#     Manifest given to aapt (and so seen by Robolectric): $AAPT_OUT/AndroidManifest.xml = app
#     manifest + <application> children of test-scope AAR manifests (ui-test-manifest's
#     ComponentActivity, needed by createComposeRule()).
set -euo pipefail
: "${BASE:?}" "${AARS:?}" "${CLASSES:?}" "${TEST_CLASSES:?}" "${AAPT_OUT:?}" "${AAPT_GEN:?}" "${FRAMEWORK_RES:?}"
MAIN=$BASE/src/main
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

# ---- 0. unzip AARs ---------------------------------------------------------------------------
for scope in compile test; do
  dest=$AARS/unzipped/main; [ $scope = test ] && dest=$AARS/unzipped/test
  mkdir -p "$dest"
  for f in "$AARS/$scope"/*.aar; do
    [ -f "$f" ] || continue
    d=$dest/$(basename "$f" .aar)
    if [ ! -d "$d" ] || [ "$f" -nt "$d/.unzipped" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; touch "$d/.unzipped"
    fi
  done
done

# ---- 1. classes -----------------------------------------------------------------------------
merge_classes() { # $1 = aar dir root, $2 = destination
  local stamp=$2/.aar-classes.stamp
  if [ -f "$stamp" ] && [ -z "$(find "$1" -name classes.jar -newer "$stamp" -print -quit)" ]; then
    return 0
  fi
  mkdir -p "$2"
  local d j
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      # exit code 11 = "an excluded name did not occur": fine
      unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? = 11 ]
    done
  done
  touch "$stamp"
}
U=$AARS/unzipped
[ -d "$U/main" ] && merge_classes "$U/main" "$CLASSES"
[ -d "$U/test" ] && merge_classes "$U/test" "$TEST_CLASSES"

# ---- the app's back end: the stand-in of stubs/backend on this machine --------------------------
# GildeModel reads assets/config.local.json before config.json; Robolectric reads assets from the
# resource apk only, so the file is written before aapt packs them.
if [ -n "${BACKEND_PORT:-}" ]; then
  printf '{"supabaseUrl": "http://127.0.0.1:%s", "supabasePublishableKey": "stub-publishable-key", "providers": ["google"]}\n' \
    "$BACKEND_PORT" > "$MAIN/assets/config.local.json"
fi

# ---- 2. resources ---------------------------------------------------------------------------
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MAIN/AndroidManifest.xml" | head -1)
res_args=(-S "$MAIN/res")
pkgs=()
for d in "$U"/main/*/ "$U"/test/*/; do
  [ -d "$d" ] || continue
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then
    # aapt only knows framework-res of API 29: drop references to newer android: attributes
    # (androidx.core uses android:lStar, API 31) and resource dirs qualified -v30 and above.
    # Edits are in place in target/aars (our own unzip), once per AAR.
    if [ ! -f "${d}.sanitized" ]; then
      { grep -rlE 'android:lStar' "${d}res" || true; } | xargs -r sed -i -E '/<attr name="android:lStar"\s*\/>/d; /<item name="android:lStar">/d; s/ android:lStar="[^"]*"//g'
      # aapt(1) does not know the short <id name="x"/> form that aapt2-era AARs use.
      { grep -rlE '<id name=' "${d}res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
      find "${d}res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
      touch "${d}.sanitized"
    fi
    res_args+=(-S "${d}res")
  fi
  if [ -s "${d}R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$app_pkg" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# ---- manifest for Robolectric ---------------------------------------------------------------
# Robolectric (binary resources) parses the manifest compiled INTO resources.ap_, so aapt gets
# this merged manifest, not src/main/AndroidManifest.xml: the app manifest plus the <application>
# children of every AAR manifest (androidx.startup's provider once, with all libraries'
# initializers, as the manifest merger makes it on a device; ui-test-manifest's ComponentActivity).
# Manifest attributes newer than API 29 (unknown to Debian's framework-res.apk) are dropped.
mkdir -p "$AAPT_OUT"
python3 - "$MAIN/AndroidManifest.xml" "$AAPT_OUT/AndroidManifest.xml" "$app_pkg" "$U"/main/*/AndroidManifest.xml "$U"/test/*/AndroidManifest.xml <<'PY'
import re, sys, xml.etree.ElementTree as ET
A = '{http://schemas.android.com/apk/res/android}'
TOOLS = 'http://schemas.android.com/tools'
NEW = {'dataExtractionRules', 'enableOnBackInvokedCallback', 'localeConfig', 'memtagMode', 'appComponentFactory'}
ET.register_namespace('android', A[1:-1])
app_manifest, out, pkg, libs = sys.argv[1], sys.argv[2], sys.argv[3], sys.argv[4:]
root = ET.parse(app_manifest).getroot()
app = root.find('application')
named = {c.get(A + 'name'): c for c in app}
for lib in libs:
    text = open(lib).read().replace('${applicationId}', pkg)
    lapp = ET.fromstring(text).find('application')
    for child in (lapp if lapp is not None else []):
        for k in [k for k in child.attrib if k.startswith('{' + TOOLS)]:
            del child.attrib[k]
        name = child.get(A + 'name')
        if child.tag == 'meta-data' and '@' in (child.get(A + 'value') or ''):
            continue  # points at a library resource value aapt's manifest can't take
        if name in named:
            have = {m.get(A + 'name') for m in named[name]}
            named[name].extend(m for m in child if m.get(A + 'name') not in have)
        else:
            named[name] = child
            app.append(child)
for e in root.iter():
    for k in [k for k in e.attrib if k[len(A):] in NEW]:
        del e.attrib[k]
ET.ElementTree(root).write(out, encoding='utf-8', xml_declaration=True)
PY

mkdir -p "$AAPT_OUT" "$AAPT_GEN"
rm -rf "$AAPT_GEN"/* "$AAPT_OUT/r-app"
aapt package -f --auto-add-overlay --no-crunch \
  -M "$AAPT_OUT/AndroidManifest.xml" "${res_args[@]}" -A "$MAIN/assets" \
  -I "$FRAMEWORK_RES" -F "$AAPT_OUT/resources.ap_" \
  -m -J "$AAPT_GEN" --extra-packages "$extra"

# The app's R.java is hand-written: keep aapt's copy aside only to check the pinned ids.
app_dir=$(echo "$app_pkg" | tr . /)
mkdir -p "$AAPT_OUT/r-app"
mv "$AAPT_GEN/$app_dir/R.java" "$AAPT_OUT/r-app/R.java"
hand=$MAIN/java/$app_dir/R.java
bad=0
while read -r cls name id; do
  got=$(awk -v c="$cls" -v n="$name" '
    / class / {inside = ($0 ~ " class "c" ")} inside && $0 ~ "int "n"=" {sub(/.*=/,""); sub(/;.*/,""); print; exit}' \
    "$AAPT_OUT/r-app/R.java")
  if [ "${got,,}" != "${id,,}" ]; then echo "R.java mismatch: $cls.$name hand=$id aapt=${got:-missing}" >&2; bad=1; fi
done < <(awk '/class [a-z_]+ *\{/ {match($0,/class [a-z_]+/); c=substr($0,RSTART+6,RLENGTH-6)}
              /int [A-Za-z_0-9]+ *= *0x/ {match($0,/int [A-Za-z_0-9]+/); n=substr($0,RSTART+4,RLENGTH-4);
                match($0,/0x[0-9a-fA-F]+/); print c, n, substr($0,RSTART,RLENGTH)}' "$hand")
[ $bad = 0 ] || { echo "fix src/main/res/values/public.xml or R.java" >&2; exit 1; }
echo "aapt: $(unzip -l "$AAPT_OUT/resources.ap_" | tail -1 | awk '{print $2}') entries, ${#pkgs[@]} library R packages"

