#!/bin/bash
# Starts the stand-in for the app's servers (stubs/server.py) on 127.0.0.1:443 with settings made fresh in <workdir>.
# Usage: bash stubs/start-server.sh <workdir>
# Leaves in <workdir>: cert.pem, key.pem, truststore.p12 (password changeit), hosts, server.pid, server.log, ready.
# The JVM then takes -Djdk.net.hosts.file=<workdir>/hosts -Djavax.net.ssl.trustStore=<workdir>/truststore.p12
# -Djavax.net.ssl.trustStorePassword=changeit. Stop it with: kill "$(cat <workdir>/server.pid)"
set -euo pipefail

if [ $# -ne 1 ]; then
    echo "usage: bash $0 <workdir>" >&2
    exit 2
fi
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
mkdir -p "$1"
WORK="$(cd "$1" && pwd)"
NAMES="api.example calls.example topup.example voice-api.example voice-app.example portal.example chat.example api.status-service.example"

rm -f "$WORK/ready" "$WORK/truststore.p12"
SAN="$(for n in $NAMES; do printf 'DNS:%s,' "$n"; done)"
openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 2 \
    -subj "/CN=api.example" -addext "subjectAltName=${SAN%,}" \
    -keyout "$WORK/key.pem" -out "$WORK/cert.pem" 2>/dev/null || { echo "openssl failed" >&2; exit 1; }
keytool -importcert -storetype PKCS12 -storepass changeit -noprompt -alias stub-servers \
    -file "$WORK/cert.pem" -keystore "$WORK/truststore.p12" >/dev/null 2>&1 || { echo "keytool failed" >&2; exit 1; }
for n in localhost $NAMES; do echo "127.0.0.1 $n"; done > "$WORK/hosts"

python3 "$HERE/server.py" --cert "$WORK/cert.pem" --key "$WORK/key.pem" --ready "$WORK/ready" \
    > "$WORK/server.log" 2>&1 &
PID=$!
echo "$PID" > "$WORK/server.pid"

for _ in $(seq 100); do
    if [ -f "$WORK/ready" ]; then
        echo "stand-in servers listening on 127.0.0.1:443 (pid $PID)"
        exit 0
    fi
    if ! kill -0 "$PID" 2>/dev/null; then
        echo "server exited; log:" >&2
        cat "$WORK/server.log" >&2
        exit 1
    fi
    sleep 0.1
done
echo "server not ready after 10 s; log:" >&2
cat "$WORK/server.log" >&2
kill "$PID" 2>/dev/null || true
exit 1
