#!/usr/bin/env bash
# Starts the Graph API stand-in, then runs the example against it.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/start-graph.sh 18443 .run/graph
trap 'kill "$(cat .run/graph/pid)" 2>/dev/null || true' EXIT
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=.run/classpath.txt
java -Djavax.net.ssl.trustStore=.run/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/classes:$(cat .run/classpath.txt)" examples/ReportStats.java examples/graph.properties
