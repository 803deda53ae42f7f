#!/usr/bin/env bash
# Builds the plug-in and runs its tests inside a real Eclipse workbench (under Xvfb when there is
# no DISPLAY). Extra arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")"
bash platform/assemble.sh
export MAVEN_OPTS="${MAVEN_OPTS:-} -javaagent:$HOME/.cache/mega-platform/lombok.jar=ECJ"
if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1600x1000x24" mvn -B clean verify "$@"
fi
exec mvn -B clean verify "$@"
