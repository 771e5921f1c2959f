#!/usr/bin/env bash
# Starts Dovecot for the tests on 127.0.0.1: IMAP on $1 (default 10143) and 143, IMAPS on $1+850
# (default 10993), with its state in $2 (default /tmp/talvivia/dovecot, a folder Dovecot's own
# users can reach wherever the checkout lies): users alice/secret and bob/secret,
# an empty mail folder, a certificate for localhost and 127.0.0.1 added to the clients' trust store
# .run/trust.p12, and the HS256 key that signs XOAUTH2 tokens in $2/keys/default/HS256/default
# (base64). Its pid is in $2/base/master.pid.
set -euo pipefail
port=${1:-10143}
dir=$(mkdir -p "${2:-/tmp/talvivia/dovecot}" && cd "${2:-/tmp/talvivia/dovecot}" && pwd)
chmod 755 "$dir" "$(dirname "$dir")"
trust="$(dirname "$0")/../.run/trust.p12"
pid=$(cat "$dir/base/master.pid" 2>/dev/null || true)
if [ -n "$pid" ] && kill "$pid" 2>/dev/null; then
  while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
fi
rm -rf "$dir/mail" "$dir/state" "$dir/keys"
mkdir -p "$dir/base" "$dir/state" "$dir/mail" "$dir/keys/default/HS256"
chown mail:mail "$dir/mail"
printf 'alice:{PLAIN}secret\nbob:{PLAIN}secret\n' >"$dir/users"
openssl rand -base64 32 >"$dir/keys/default/HS256/default"
chmod -R a+rX "$dir/keys"
printf 'introspection_mode = local\nlocal_validation_key_dict = fs:posix:prefix=%s/keys/\nusername_attribute = sub\n' "$dir" >"$dir/oauth2.conf"
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=localhost -addext subjectAltName=DNS:localhost,IP:127.0.0.1 \
  -keyout "$dir/key.pem" -out "$dir/cert.pem" >/dev/null 2>&1
keytool -delete -alias dovecot -keystore "$trust" -storepass changeit >/dev/null 2>&1 || true
keytool -importcert -noprompt -alias dovecot -file "$dir/cert.pem" -keystore "$trust" -storetype PKCS12 \
  -storepass changeit >/dev/null 2>&1
sed -e "s|@DIR@|$dir|g" -e "s|@PORT@|$port|g" -e "s|@TLSPORT@|$((port + 850))|g" "$(dirname "$0")/dovecot.conf" >"$dir/dovecot.conf"
dovecot -c "$dir/dovecot.conf"
for _ in $(seq 1 100); do
  (echo >/dev/tcp/127.0.0.1/"$port") 2>/dev/null && exit 0
  sleep 0.1
done
echo "Dovecot did not start; see $dir/log" >&2
exit 1
