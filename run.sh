#!/usr/bin/env bash
# Start command: builds the app, starts the backend and cloud stand-ins, then boots the app under Robolectric from its
# launcher intent and lets a user drive it.
# usage: bash run.sh [SCRIPT]   (actions one a line, from SCRIPT or standard input; see README)
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -ntp install -DskipTests
mvn -B -q -ntp -f app.xml dependency:build-classpath -Dmdep.outputFile=target/cp.txt
python3 stubs/backend/server.py > target/backend.log 2>&1 &
python3 stubs/cloud/server.py > target/cloud.log 2>&1 &
python3 stubs/forum/server.py > target/forum.log 2>&1 &
python3 stubs/dashcam/server.py > target/dashcam.log 2>&1 &
python3 stubs/ads/server.py > target/ads.log 2>&1 &
python3 stubs/upgrade/server.py > target/upgrade.log 2>&1 &
trap 'kill %1 %2 %3 %4 %5 %6 2>/dev/null' EXIT
java -Drobolectric.usePreinstrumentedJars=false -Djava.security.properties="$PWD/stubs/java.security" --add-opens java.base/java.io=ALL-UNNAMED -Djdk.net.hosts.file="$PWD/stubs/hosts" -Djava.library.path="$PWD/stubs/target/native" \
  -Djavax.net.ssl.trustStore="$PWD/stubs/target/tls/trust.jks" -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:$(cat target/cp.txt)" com.mibevel.rearviewmirror.Drive "$@"
