#!/usr/bin/env bash
# Builds the library and runs all tests, starting what the tests need: the Graph API stand-in, the
# NTLM sign-in stand-in and Dovecot (installed by .ci/run, or: apt-get install dovecot-imapd).
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/start-graph.sh 18443 .run/graph
bash stubs/start-ntlm.sh 10144 .run/ntlm
bash dovecot/start.sh 10143 /tmp/talvivia/dovecot
trap 'kill "$(cat .run/graph/pid)" "$(cat .run/ntlm/pid)" "$(cat /tmp/talvivia/dovecot/base/master.pid)" 2>/dev/null || true' EXIT
mvn -B test
