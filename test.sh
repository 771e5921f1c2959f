#!/usr/bin/env bash
# Builds the library and runs all tests, starting what the tests need: the Graph API stand-in.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/start-graph.sh 18443 .run/graph
trap 'kill "$(cat .run/graph/pid)" 2>/dev/null || true' EXIT
mvn -B test
