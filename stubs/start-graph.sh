#!/usr/bin/env bash
# Starts the Graph API STAND-IN (stubs/GraphStandIn.java) on 127.0.0.1:$1, after making its TLS
# certificate for graph.facebook.com in $2 (default .run/graph) and adding it to the clients' trust
# store .run/trust.p12. Its pid goes to $2/pid.
set -euo pipefail
port=${1:-18443}
dir=${2:-.run/graph}
mkdir -p "$dir"
[ -f "$dir/pid" ] && kill "$(cat "$dir/pid")" 2>/dev/null && sleep 0.5 || true
trust="$(dirname "$0")/../.run/trust.p12"
rm -f "$dir/graph.p12"
keytool -genkeypair -alias graph -keyalg RSA -keysize 2048 -validity 30 -dname CN=graph.facebook.com \
  -ext SAN=dns:graph.facebook.com -keystore "$dir/graph.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
keytool -exportcert -alias graph -keystore "$dir/graph.p12" -storepass changeit -file "$dir/graph.cer" >/dev/null 2>&1
keytool -delete -alias graph -keystore "$trust" -storepass changeit >/dev/null 2>&1 || true
keytool -importcert -noprompt -alias graph -file "$dir/graph.cer" -keystore "$trust" -storetype PKCS12 \
  -storepass changeit >/dev/null 2>&1
java "$(dirname "$0")/GraphStandIn.java" "$port" "$dir/graph.p12" changeit >"$dir/log" 2>&1 &
echo $! >"$dir/pid"
for _ in $(seq 1 100); do
  (echo >/dev/tcp/127.0.0.1/"$port") 2>/dev/null && exit 0
  sleep 0.1
done
echo "Graph stand-in did not start; see $dir/log" >&2
exit 1
