#!/usr/bin/env bash
# Builds the class path and runs, with the JVM pointed at the Graph and sign-in stand-in:
#   stubs/run.sh graph                        the stand-in, in the foreground (needs port 443)
#   stubs/run.sh wizard|execute|describe ...  the host example (see stubs/src/stubs/Host.java)
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
build=$(mvn -B -q -f "$ROOT/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$ROOT/target/classpath.txt" 2>&1) || { echo "$build" >&2; exit 1; }
MAIN=stubs.Host
if [ "${1:-}" = graph ]; then MAIN=stubs.GraphStandIn; shift; fi
exec java -Djdk.net.hosts.file="$ROOT/stubs/hosts" -Djavax.net.ssl.trustStore="$ROOT/stubs/graph-stand-in.p12" \
  -Djavax.net.ssl.trustStorePassword=changeit -cp "$ROOT/target/classes:$(cat "$ROOT/target/classpath.txt")" "$MAIN" "$@"
