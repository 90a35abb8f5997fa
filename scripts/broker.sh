#!/usr/bin/env bash
# Local MQTT broker for tests: Debian's mosquitto with TLS on 127.0.0.1:8883 and a throwaway
# self-signed certificate (CN=localhost, SAN localhost and 127.0.0.1), all under target/mqtt/.
#   scripts/broker.sh start   install if needed, make the certificate, start, wait for the port
#   scripts/broker.sh stop    stop the broker started by 'start'
# The JVM trusts the certificate with -Djavax.net.ssl.trustStore=target/mqtt/truststore.p12
# -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12.
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
DIR="$ROOT/target/mqtt"
PIDFILE="$DIR/mosquitto.pid"
PORT=8883

listening() {
  ss -ltn 2>/dev/null | grep -q "127.0.0.1:$PORT "
}

running() {
  [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null
}

start() {
  if running; then
    echo "mosquitto already running (pid $(cat "$PIDFILE"))"
    return 0
  fi
  if ! command -v mosquitto >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mosquitto openssl
  fi
  mkdir -p "$DIR"
  if [ ! -f "$DIR/server.crt" ] || [ ! -f "$DIR/server.key" ] || [ ! -f "$DIR/truststore.p12" ]; then
    rm -f "$DIR/server.crt" "$DIR/server.key" "$DIR/truststore.p12"
    openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 \
      -keyout "$DIR/server.key" -out "$DIR/server.crt" -subj "/CN=localhost" \
      -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" \
      -addext "basicConstraints=critical,CA:FALSE" \
      -addext "keyUsage=critical,digitalSignature,keyEncipherment" \
      -addext "extendedKeyUsage=serverAuth" 2>/dev/null
    keytool -importcert -noprompt -alias mqtt-local -file "$DIR/server.crt" \
      -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
  fi
  cat > "$DIR/mosquitto.conf" <<CONF
per_listener_settings false
user $(id -un)
allow_anonymous true
persistence false
listener $PORT 127.0.0.1
certfile $DIR/server.crt
keyfile $DIR/server.key
CONF
  if listening; then
    echo "port $PORT is already in use" >&2
    return 1
  fi
  mosquitto -c "$DIR/mosquitto.conf" >"$DIR/mosquitto.log" 2>&1 &
  echo $! > "$PIDFILE"
  for _ in $(seq 1 50); do
    if listening; then
      echo "mosquitto listening on 127.0.0.1:$PORT (pid $(cat "$PIDFILE"))"
      return 0
    fi
    if ! running; then break; fi
    sleep 0.2
  done
  echo "mosquitto did not start; see $DIR/mosquitto.log" >&2
  cat "$DIR/mosquitto.log" >&2 || true
  return 1
}

stop() {
  if running; then
    local pid
    pid="$(cat "$PIDFILE")"
    kill "$pid"
    for _ in $(seq 1 50); do
      kill -0 "$pid" 2>/dev/null || break
      sleep 0.1
    done
    echo "mosquitto stopped (pid $pid)"
  else
    echo "mosquitto not running"
  fi
  rm -f "$PIDFILE"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
