#!/usr/bin/env bash
# Called by exec-maven-plugin (phase generate-sources), after maven-dependency-plugin has copied
# every AAR of the build into $BUILD_DIR/aar-files/<scope>/ (useSubDirectoryPerScope).
#  1. unpacks each AAR into $BUILD_DIR/aar/<scope>/<name>/
#  2. unpacks its classes.jar (+ libs/*.jar) into target/classes (compile scope) or
#     target/test-classes (test scope), so that the classes are on the compile and test class paths
#  3. compiles the app's res/ plus every library's res/ with aapt (v1) into $BUILD_DIR/resources.ap_
#     and generates R.java for the app package and, via --extra-packages, every library package
#     that has resources (copied to $BUILD_DIR/generated-sources/aapt, a source root)
#  4. checks that the committed R.java files carry the ids aapt assigned (public.xml pins them);
#     with KEEP_COMMITTED_R=true the aapt-generated app R is left out of the source root.
#  5. compiles the .aidl files of $AIDL_DIR (if set) with Debian's aidl into
#     $BUILD_DIR/generated-sources/aidl (a source root)
#  6. the app's assets ($ASSETS_DIR) go into resources.ap_; resources-test.ap_, which the tests load,
#     is the same with the files of $TEST_ASSETS_DIR put over them (the stand-ins' trust certificate
#     in place of the real one)
#  7. writes $BUILD_DIR/standin-hosts, the hosts file the test JVM is given, from $STANDIN_HOSTS with the
#     stand-ins' loopback addresses 127.0.0.x moved to 127.N.0.x, N taken from this build directory: test
#     runs of different work trees on one machine then neither share nor wait for each other's stand-ins
# Needs: aapt, aidl, android-framework-res (Debian packages), unzip.
set -euo pipefail
export LC_ALL=C

: "${BUILD_DIR:?}" "${MANIFEST:?}" "${RES_DIR:?}" "${APP_PACKAGE:?}"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
KEEP_COMMITTED_R=${KEEP_COMMITTED_R:-true}
COMMITTED_R=${COMMITTED_R:-}          # space-separated paths of committed R.java files
RES_PRIORITY=${RES_PRIORITY:-}        # space-separated AAR artifactIds whose res win over later ones

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android-res.sh: '$tool' not found (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

AAR_FILES=$BUILD_DIR/aar-files
AAR_DIR=$BUILD_DIR/aar
GEN=$BUILD_DIR/generated-sources/aapt
OUT=$BUILD_DIR/aapt
rm -rf "$AAR_DIR" "$GEN" "$OUT"
mkdir -p "$AAR_DIR" "$GEN" "$OUT/r" "$BUILD_DIR/classes" "$BUILD_DIR/test-classes"

# 1+2: unpack AARs and their classes
lib_dirs=()
for scope_dir in "$AAR_FILES"/*/; do
  [ -d "$scope_dir" ] || continue
  scope=$(basename "$scope_dir")
  case "$scope" in test) classes=$BUILD_DIR/test-classes ;; *) classes=$BUILD_DIR/classes ;; esac
  for aar in "$scope_dir"*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$AAR_DIR/$scope/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ "$scope" != test ] && lib_dirs+=("$dir")
  done
done

# 3: resources. Order of -S matters only for resources defined twice: first one wins.
ordered=()
for id in $RES_PRIORITY; do
  for d in "${lib_dirs[@]}"; do
    case "$(basename "$d")" in "$id"|"$id"-[0-9]*) ordered+=("$d") ;; esac
  done
done
for d in "${lib_dirs[@]}"; do
  case " ${ordered[*]:-} " in *" $d "*) ;; *) ordered+=("$d") ;; esac
done

res_args=(-S "$RES_DIR")
extra=()
for d in "${ordered[@]}"; do
  [ -d "$d/res" ] || continue
  res_args+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && extra+=("$pkg")
done
extra_packages=$(IFS=:; echo "${extra[*]}")

asset_args=()
[ -n "${ASSETS_DIR:-}" ] && [ -d "$ASSETS_DIR" ] && asset_args=(-A "$ASSETS_DIR")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$OUT/r" --extra-packages "$extra_packages" \
  --output-text-symbols "$OUT" \
  -F "$BUILD_DIR/resources.ap_"

# generated R classes that go on the source path: libraries always; the app's only if not committed
app_r_rel=${APP_PACKAGE//.//}/R.java
(cd "$OUT/r" && find . -name R.java) | while read -r rel; do
  rel=${rel#./}
  if [ "$rel" = "$app_r_rel" ] && [ "$KEEP_COMMITTED_R" = true ]; then continue; fi
  mkdir -p "$GEN/$(dirname "$rel")"
  cp "$OUT/r/$rel" "$GEN/$rel"
done

# 4: every field of each committed R must have the id aapt gave the same type/name
r_fields() { # prints "type name decimal-id" for each int field of an R.java
  awk '
    /static final class [^ ]+ *\{?/ { for (i = 1; i <= NF; i++) if ($i == "class") { t = $(i+1); sub(/\{.*/, "", t) } }
    /static (final )?int [^\[]/ && t != "styleable" {
      line = $0; sub(/^.*static (final )?int +/, "", line); sub(/;.*/, "", line); gsub(/ /, "", line)
      split(line, kv, "="); print t, kv[1], kv[2] }' "$1" |
  while read -r t n v; do printf '%s %s %d\n' "$t" "$n" "$v"; done
}
if [ -n "$COMMITTED_R" ]; then
  r_fields "$OUT/r/$app_r_rel" | sort > "$OUT/ids-aapt.txt"
  bad=0
  for f in $COMMITTED_R; do
    r_fields "$f" | sort > "$OUT/ids-committed.txt"
    missing=$(comm -23 "$OUT/ids-committed.txt" "$OUT/ids-aapt.txt")
    if [ -n "$missing" ]; then
      echo "android-res.sh: ids in $f that aapt did not assign (pin them in res/values/public.xml):" >&2
      echo "$missing" | head -50 >&2
      bad=1
    else
      echo "android-res.sh: $(wc -l < "$OUT/ids-committed.txt") ids of $f match aapt's table"
    fi
  done
  [ "$bad" = 0 ] || exit 1
fi
# 5: AIDL interfaces
if [ -n "${AIDL_DIR:-}" ] && [ -d "$AIDL_DIR" ]; then
  command -v aidl >/dev/null || { echo "android-res.sh: 'aidl' not found (apt-get install aidl)" >&2; exit 1; }
  rm -rf "$BUILD_DIR/generated-sources/aidl"; mkdir -p "$BUILD_DIR/generated-sources/aidl"
  find "$AIDL_DIR" -name '*.aidl' | while read -r f; do
    aidl -I"$AIDL_DIR" -o"$BUILD_DIR/generated-sources/aidl" "$f"
  done
fi
# 6: test copy of the resource package with the test assets in place of the app's
cp "$BUILD_DIR/resources.ap_" "$BUILD_DIR/resources-test.ap_"
if [ -n "${TEST_ASSETS_DIR:-}" ] && [ -d "$TEST_ASSETS_DIR" ]; then   # a directory named assets
  (cd "$TEST_ASSETS_DIR/.." && find assets -type f | while read -r f; do
    aapt remove "$BUILD_DIR/resources-test.ap_" "$f" >/dev/null 2>&1 || true
    aapt add "$BUILD_DIR/resources-test.ap_" "$f" >/dev/null
  done)
fi
# 7: this work tree's hosts file for the stand-ins
if [ -n "${STANDIN_HOSTS:-}" ] && [ -f "$STANDIN_HOSTS" ]; then
  net=$(( $(printf '%s' "$BUILD_DIR" | cksum | cut -d' ' -f1) % 250 + 1 ))
  sed "/localhost/!s/^127\.0\.0\./127.$net.0./" "$STANDIN_HOSTS" > "$BUILD_DIR/standin-hosts"
fi
echo "android-res.sh: $(( ${#res_args[@]} / 2 )) res dirs, extra packages: $extra_packages"
