#!/usr/bin/env bash
# Starts the Eclipse 4.26 IDE with this plug-in and its stand-ins from stubs/ installed, on the
# workspace folder given as the first argument, on the current DISPLAY. Builds first if needed.
set -euo pipefail
[ $# -ge 1 ] || { echo "usage: $0 WORKSPACE_FOLDER [eclipse arguments]" >&2; exit 2; }
here=$(cd "$(dirname "$0")" && pwd)
data=$(mkdir -p "$1" && cd "$1" && pwd); shift
plugins=$HOME/.cache/mega-platform/plugins
bash "$here/platform/assemble.sh"
if ! ls "$here"/mega.lightning/target/mega.lightning-*.jar >/dev/null 2>&1; then
  (cd "$here" && MAVEN_OPTS="-javaagent:$HOME/.cache/mega-platform/lombok.jar=ECJ" \
    mvn -B -q package -DskipTests -pl '!mega.lightning.tests')
fi
cfg=$here/target/ide/configuration
rm -rf "$cfg"; mkdir -p "$cfg"
bundles=()
while read -r bsn jar; do
  case "$bsn" in
    org.eclipse.osgi|org.eclipse.equinox.launcher*) continue;;
    org.eclipse.core.runtime|org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event)
      bundles+=("reference:file:$(readlink -f "$jar")@2:start");;
    *) bundles+=("reference:file:$(readlink -f "$jar")");;
  esac
done < "$plugins/.bundles"
for jar in "$here"/mega.lightning/target/mega.lightning-*.jar "$here"/stubs/*/target/*.jar; do
  [ -f "$jar" ] && bundles+=("reference:file:$jar")
done
osgi=$(readlink -f "$(grep '^org.eclipse.osgi ' "$plugins/.bundles" | cut -d' ' -f2)")
launcher=$(readlink -f "$(grep '^org.eclipse.equinox.launcher ' "$plugins/.bundles" | cut -d' ' -f2)")
{
  echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
  echo "osgi.framework=file:$osgi"
} > "$cfg/config.ini"
exec java -jar "$launcher" -configuration "$cfg" -data "$data" -consoleLog -clean "$@"
