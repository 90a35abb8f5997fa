#!/usr/bin/env bash
# Runs the example app (example/) under Robolectric against stubs/server and the local broker,
# then stops them and prints what each received.
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=target/example
mkdir -p "$OUT"

mvn -B -q -f androidx-deps/pom.xml install
mvn -B -q install -DskipTests
mvn -B -q -f example/pom.xml compile
# the app's resource APK: the SDK's manifest under the app's package, with the SDK's assets (its
# font), as an app's build merges them; Robolectric finds it through test_config.properties
scripts/aapt.sh -M src/main/AndroidManifest.xml --rename-manifest-package example.app -F "$OUT/example.apk"
mkdir -p "$OUT/config/com/android/tools"
echo "android_resource_apk=$OUT/example.apk" >"$OUT/config/com/android/tools/test_config.properties"

pids=()
started_broker=
cleanup() {
  for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null || true; done
  if [ -n "$started_broker" ]; then scripts/broker.sh stop; fi
}
trap cleanup EXIT

PORT=8080
while ss -ltn | grep -q ":$PORT "; do PORT=$((PORT + 1)); done
java stubs/server/TrackServer.java "$PORT" >"$OUT/server.log" 2>&1 &
pids+=($!)

if ! ss -ltn | grep -q "127.0.0.1:8883 "; then
  scripts/broker.sh start
  started_broker=1
elif [ ! -f target/mqtt/mosquitto.log ]; then
  echo "port 8883 is taken by a broker of another checkout: link its target/mqtt here" >&2
  exit 1
fi
if ! command -v mosquitto_sub >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mosquitto-clients
fi
log_start=$(wc -l <target/mqtt/mosquitto.log)
# the example's product is 4242: its MQTT client ids hold _4242_, its topics are */4242/*
mosquitto_sub -h 127.0.0.1 -p 8883 --cafile target/mqtt/server.crt -v -t '+/4242/#' >"$OUT/broker-messages.log" 2>&1 &
pids+=($!)
for _ in $(seq 1 50); do grep -q listening "$OUT/server.log" && break; sleep 0.2; done

java -Drobolectric.usePreinstrumentedJars=false -Dexample.server="http://127.0.0.1:$PORT" \
  -Djavax.net.ssl.trustStore=target/mqtt/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Djavax.net.ssl.trustStoreType=PKCS12 \
  -cp "$OUT/config:example/target/classes:$(cat example/target/classpath)" example.app.RunExample
sleep 1
cleanup
pids=() started_broker=

echo "== the server (127.0.0.1:$PORT) received =="
cat "$OUT/server.log"
echo "== the broker (127.0.0.1:8883) logged for the example's clients =="
tail -n +"$((log_start + 1))" target/mqtt/mosquitto.log | grep _4242_ || true
echo "== messages published on the example's topics (mosquitto_sub -t '+/4242/#') =="
[ -s "$OUT/broker-messages.log" ] && cat "$OUT/broker-messages.log" || echo "(none)"
