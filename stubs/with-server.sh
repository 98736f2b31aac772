#!/bin/bash
# Runs a command with the stand-in for the app's servers up (settings in target/stub, where pom.xml
# looks for them), then stops the server. Usage: bash stubs/with-server.sh mvn -B test
set -u
cd "$(dirname "$0")/.."
bash stubs/start-server.sh target/stub || exit 1
trap 'kill "$(cat target/stub/server.pid)" 2>/dev/null' EXIT
"$@"
