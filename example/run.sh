#!/usr/bin/env bash
# Builds the project, starts the server stand-in on a loopback port (PORT, default 18080) and runs
# the example host app under Robolectric as two devices of one user: device A registers, logs in,
# uploads a file and lists its files; device B logs in as the same user, refreshes and lists them,
# and restarts (its data stays).
# Then it stops the server. The host's lines are printed; everything else goes to target/run-*.log.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-18080}
mvn -q -B -DskipTests test-compile
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/run.classpath
cp="target/test-classes:target/classes:$(cat target/run.classpath)"

java -cp "$cp" server.CloudServer "$port" > target/run-server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 100); do
  grep -q "listening" target/run-server.log && break
  kill -0 $server || { cat target/run-server.log; exit 1; }
  sleep 0.1
done

# run NAME SCRIPT: one device of the host app, printing its results
run() {
  echo "== device $1: $2"
  java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
    -Dhost.server="http://127.0.0.1:$port" -Dhost.script="$2" -cp "$cp" \
    com.brivelor.sync.example.ExampleHostRun > "target/run-$1.log" 2>&1 || { cat "target/run-$1.log"; exit 1; }
  grep '^host' "target/run-$1.log"
}

run A "register ann@example.com secret; connect ann@example.com secret; upload hello.txt hello-world; list"
kiiid=$(sed -n 's/^host: register .* kii id \(.*\)$/\1/p' target/run-A.log)
run B "connect $kiiid secret; refresh; list; restart"
