#!/usr/bin/env bash
# Start command: builds the app, then boots it under Robolectric from its launcher intent and lets a user drive it.
# usage: bash run.sh [SCRIPT]   (actions one a line, from SCRIPT or standard input; see README)
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -ntp install -DskipTests
mvn -B -q -ntp -f app.xml dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file="$PWD/stubs/hosts" -Djava.library.path="$PWD/stubs/target/native" \
  -cp "target/test-classes:target/classes:$(cat target/cp.txt)" com.mibevel.rearviewmirror.Drive "$@"
