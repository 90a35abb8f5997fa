#!/usr/bin/env bash
# Builds the SDK and runs every test, with the local MQTT broker running (scripts/broker.sh).
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/broker.sh start
trap 'scripts/broker.sh stop' EXIT
mvn -B -q -f androidx-deps/pom.xml install
mvn -B test
