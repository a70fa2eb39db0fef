#!/bin/sh
# The start command (README): runs the program against the stand-ins of stubs/ instead of the clouds.
# Copies stubs/home to a fresh temp HOME, starts each stand-in server on a free local port, exports the settings
# that point the program at them, puts stubs/bin (the CLI stand-ins) first on PATH, and runs the program on the
# home's open folder (project/) with a fresh data folder, with java -cp on the built classes (as the Kubernetes
# stand-in), so nothing unloads its classes while the clients' threads end. Usage: stubs/start.sh [COMMAND...], then
# one command per line on standard input (see CloudProgram.run). Extra Maven flags for the build: START_MVN_FLAGS.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
STUBS=$ROOT/stubs
RUN=$(mktemp -d)
PIDS=""
trap 'kill $PIDS 2>/dev/null; rm -rf "$RUN"' EXIT INT TERM

# Starts a stand-in that prints its port on its first line; the port is left in $PORT.
start() {
  name=$1; shift
  "$@" > "$RUN/$name.port" 2> "$RUN/$name.log" &
  PIDS="$PIDS $!"
  while [ ! -s "$RUN/$name.port" ]; do sleep 0.1; done
  PORT=$(head -1 "$RUN/$name.port")
}

mkdir -p "$RUN/home" "$RUN/data"
cp -R "$STUBS/home/." "$RUN/home"
export HOME="$RUN/home"
export PATH="$STUBS/bin:$PATH"

start aws python3 "$STUBS/aws/server.py" --port 0
export AWS_ENDPOINT_URL="http://127.0.0.1:$PORT"

start rest python3 "$STUBS/rest/server.py" --port 0
export CLOUD_REST_URL="http://127.0.0.1:$PORT"
unset CLOUDSDK_CONFIG AZURE_CONFIG_DIR GOOGLE_APPLICATION_CREDENTIALS

cd "$ROOT"
# The Kubernetes API stand-in (stubs/kube, compiled with the program) writes $HOME/.kube/config with its URL.
mvn -B -q $START_MVN_FLAGS compile dependency:build-classpath -Dmdep.outputFile="$RUN/classpath"
BUILD=$(printf '%s\n' $START_MVN_FLAGS | sed -n 's/^-DbuildDir=//p')
CP="${BUILD:-$ROOT/target}/classes:$(cat "$RUN/classpath")"
start kube java -cp "$CP" stubs.kube.KubeStandInKt \
  --data "$STUBS/kube/cluster.yaml" --home "$HOME"
export KUBE_STAND_IN_URL="http://127.0.0.1:$PORT"

{ if [ $# -gt 0 ]; then printf '%s\n' "$*"; fi; cat; } |
  java -cp "$CP" app.cloud.CloudMainKt --data "$RUN/data" "$HOME/project"
