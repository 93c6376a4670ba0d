#!/usr/bin/env bash
# Builds and runs all the tests: starts a local MQTT broker (Debian's mosquitto) on 127.0.0.1:18830
# for the booking and cancel tests, then Maven; the backend is a MockWebServer inside the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
conf=$(mktemp)
printf 'listener 18830 127.0.0.1\nallow_anonymous true\n' > "$conf"
mosquitto -c "$conf" & broker=$!
trap 'kill $broker 2>/dev/null || true' EXIT
mvn -B test "$@"
