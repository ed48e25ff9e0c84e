#!/usr/bin/env bash
# Starts the app under Robolectric as a launcher would, against the stand-in server (see Launcher.java).
#   stubs/launcher/start.sh ["Proceed,Cast,Rajinikanth"]
set -euo pipefail
cd "$(dirname "$0")/../.."
stubs/server/run.sh start
trap 'stubs/server/run.sh stop' EXIT
mvn -B -q test -Dtest=Launcher -Dtaps="${1:-}" 2>&1 | grep -v '^\[Robolectric\] WARN\|^\s*at \|\[0m'
