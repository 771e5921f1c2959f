#!/usr/bin/env bash
# Builds the library and runs all tests, starting what the tests need: the Graph API stand-in and
# Dovecot (installed by .ci/run, or: apt-get install dovecot-imapd).
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/start-graph.sh 18443 .run/graph
bash dovecot/start.sh 10143 .run/dovecot
trap 'kill "$(cat .run/graph/pid)" "$(cat .run/dovecot/base/master.pid)" 2>/dev/null || true' EXIT
mvn -B test
