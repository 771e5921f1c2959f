#!/usr/bin/env bash
# Starts the NTLM sign-in STAND-IN (stubs/NtlmStandIn.java) on 127.0.0.1:$1 (default 10144), with
# jcifs from the project's Maven dependencies. Its pid goes to $2/pid (default .run/ntlm).
set -euo pipefail
port=${1:-10144}
dir=${2:-.run/ntlm}
mkdir -p "$dir"
[ -f "$dir/pid" ] && kill "$(cat "$dir/pid")" 2>/dev/null && sleep 0.5 || true
mvn -q -B dependency:build-classpath -Dmdep.outputFile="$dir/classpath.txt" >/dev/null
java -cp "$(cat "$dir/classpath.txt")" "$(dirname "$0")/NtlmStandIn.java" "$port" >"$dir/log" 2>&1 &
echo $! >"$dir/pid"
for _ in $(seq 1 100); do
  (echo >/dev/tcp/127.0.0.1/"$port") 2>/dev/null && exit 0
  sleep 0.1
done
echo "NTLM stand-in did not start; see $dir/log" >&2
exit 1
