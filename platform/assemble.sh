#!/usr/bin/env bash
# Assembles the Eclipse 4.26 target platform and run-time bundle set: Debian's Eclipse and WST
# packages plus the bundles of platform/pom.xml from Maven Central, one jar per symbolic name, all
# symlinked into one folder ($MEGA_PLATFORM, default ~/.cache/mega-platform/plugins).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=${MEGA_PLATFORM:-$HOME/.cache/mega-platform/plugins}
pkgs="libeclipse-ui-ide-application-java libeclipse-wst-xml-ui-java libeclipse-wst-sse-ui-java
 libeclipse-wst-validation-ui-java libeclipse-jdt-core-java libeclipse-search-java
 libeclipse-ui-navigator-resources-java libeclipse-ui-editors-java libeclipse-ui-views-java
 libeclipse-compare-java libeclipse-debug-ui-java libeclipse-emf-ecore-change-java
 libeclipse-emf-edit-java libequinox-launcher-java libbatik-java libcommons-jxpath-java
 libxerces2-java libatinject-jsr330-api-java libosgi-compendium-java libfelix-scr-java"
if ! dpkg -s $pkgs >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $pkgs >/dev/null
fi
stamp=$(cat "$here/pom.xml" "$0" | sha1sum | cut -c1-40)
if [ "$(cat "$out/.stamp" 2>/dev/null)" = "$stamp" ]; then exit 0; fi
arch=$(uname -m); [ "$arch" = aarch64 ] || arch=x86_64
mvnjars=$(dirname "$out")/maven
mvn -q -B -f "$here/pom.xml" dependency:copy-dependencies -DexcludeTransitive=true \
  -Dswt.arch="$arch" -DoutputDirectory="$mvnjars"
final=$out; out=$final.new.$$; mkdir -p "$out"
declare -A seen
for jar in "$mvnjars"/*.jar /usr/lib/eclipse/plugins/*.jar /usr/share/java/*.jar; do
  real=$(readlink -f "$jar"); [ -f "$real" ] || continue
  bsn=$(unzip -p "$real" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -e ':a;N;$!ba;s/\n //g' \
        | sed -n 's/^Bundle-SymbolicName: *\([^;, ]*\).*/\1/p' | head -1) || true
  [ -n "$bsn" ] || continue
  case "$bsn" in com.google.inject*|javax.enterprise*) continue;; esac
  [ -z "${seen[$bsn]:-}" ] || continue
  seen[$bsn]=1
  ln -s "$real" "$out/$(basename "$real")"
  echo "$bsn $out/$(basename "$real")" >> "$out/.bundles"
done
echo "$stamp" > "$out/.stamp"
sed -i "s# $out/# $final/#" "$out/.bundles"
rm -rf "$final"; mv "$out" "$final"; out=$final
echo "platform: ${#seen[@]} bundles in $out"
# lombok runs inside the compiler as a java agent (build.sh)
mvn -q -B -f "$here/pom.xml" dependency:copy -Dartifact=org.projectlombok:lombok:1.18.30 -Dmdep.stripVersion=true \
  -DoutputDirectory="$(dirname "$out")"
