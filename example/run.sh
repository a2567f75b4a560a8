#!/usr/bin/env bash
# Builds the project and runs the example host app under Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests test-compile
mvn -q -B exec:exec@host
