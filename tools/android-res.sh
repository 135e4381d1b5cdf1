#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries listed in target/aars.txt,
# puts their classes on the class path (target/classes) and compiles the app's and the libraries'
# resources with Debian's aapt into target/resources.ap_ and R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
APP=com.ralvevia.prayercounter
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/generated-sources/r
RES=(-S src/main/res)
PKGS=()
for aar in $(tr ':' ' ' < $T/aars.txt); do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*' -d $T/classes 2>/dev/null || true
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 rejects a few forms that newer library resources use; rewrite them losslessly.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    case "$d" in *constraintlayout*)
      find "$d/res" -name '*.xml' -exec sed -i -E -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} + ;;
    esac
    case "$d" in *material*)
      find "$d/res" -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} + ;;
    esac
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# A stand-in in stubs/ replaces the library class of the same name.
(cd stubs && find . -name '*.java') | while read -r f; do
  rm -f "$T/classes/${f%.java}.class" "$T/classes/${f%.java}"\$*.class
done
java --add-exports java.base/jdk.internal.org.objectweb.asm=ALL-UNNAMED tools/HideInternal.java "$1" $T/classes
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_
# One R for the app, its classes left open, and an R in each library package that extends it.
R=$T/generated-sources/r/${APP//.//}/R.java
sed -i 's/public static final class/public static class/' "$R"
for p in $(printf '%s\n' "${PKGS[@]}" | sort -u); do
  [ "$p" = "$APP" ] && continue
  mkdir -p $T/generated-sources/r/${p//.//}
  { echo "package $p;"; echo "public final class R {"
    sed -n 's/^ *public static class \([a-z_]*\) {/\1/p' "$R" | while read -r c; do
      echo "  public static final class $c extends $APP.R.$c {}"; done
    echo "}"; } > $T/generated-sources/r/${p//.//}/R.java
done
