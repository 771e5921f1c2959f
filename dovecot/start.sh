#!/usr/bin/env bash
# Starts Dovecot for the tests on 127.0.0.1:$1 (default 10143) with its state in $2 (default
# .run/dovecot): users alice/secret and bob/secret, an empty mail folder. Its pid is $2/base/master.pid.
set -euo pipefail
port=${1:-10143}
dir=$(mkdir -p "${2:-.run/dovecot}" && cd "${2:-.run/dovecot}" && pwd)
pid=$(cat "$dir/base/master.pid" 2>/dev/null || true)
if [ -n "$pid" ] && kill "$pid" 2>/dev/null; then
  while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
fi
rm -rf "$dir/mail" "$dir/state"
mkdir -p "$dir/base" "$dir/state" "$dir/mail"
chown mail:mail "$dir/mail"
printf 'alice:{PLAIN}secret\nbob:{PLAIN}secret\n' >"$dir/users"
sed -e "s|@DIR@|$dir|g" -e "s|@PORT@|$port|g" "$(dirname "$0")/dovecot.conf" >"$dir/dovecot.conf"
dovecot -c "$dir/dovecot.conf"
for _ in $(seq 1 100); do
  (echo >/dev/tcp/127.0.0.1/"$port") 2>/dev/null && exit 0
  sleep 0.1
done
echo "Dovecot did not start; see $dir/log" >&2
exit 1
