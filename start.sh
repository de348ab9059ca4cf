#!/usr/bin/env bash
# Starts the app in Robolectric (FactoryTestApp, then the launcher activity) against the backend
# stand-in of stubs/backend on this machine. Arguments are the steps to press, see README.md.
# OFFLINE=1 runs it without the stand-in and without a network.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -DskipTests test-compile
mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath
props=()
if [ -z "${OFFLINE:-}" ]; then
  port=${PORT:-18080}
  python3 stubs/backend/backend.py "$port" > target/backend.log 2>&1 &
  backend=$!
  trap 'kill $backend 2>/dev/null' EXIT
  for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 0.1; done
  props=(-Dapi.base.url="http://127.0.0.1:$port/")
fi
java -Drobolectric.usePreinstrumentedJars=false "${props[@]}" \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" \
  com.factory.testapp.launch.AppLauncher "$@"
