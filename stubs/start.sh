#!/usr/bin/env bash
# Starts the app here: builds it, starts the KIM/update server stand-in (stubs/servers) on
# https://localhost and https://vr-updates.example (port 443, through a hosts file given to the
# JVMs), runs MlKitEngineActivity on the Robolectric host (stubs/host) with each given image
# handed to it as a camera frame, then stops the stand-in.
# Usage: bash stubs/start.sh [--enroll CODE] [--ask QUESTION] [--system] [--update] image.png ...
set -euo pipefail
args=()
while [ $# -gt 0 ]; do
    case "$1" in
        --enroll|--ask) args+=("$1" "$2"); shift 2 ;;
        --*) args+=("$1"); shift ;;
        *) args+=("$(realpath "$1")"); shift ;;
    esac
done
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/host-classpath.txt -Dmdep.includeScope=test
classpath="target/test-classes:target/classes:$(cat target/host-classpath.txt)"
mkdir -p target/updates
java -cp "$classpath" standin.StandInServer 443 target/stand-in.p12 changeit \
    "${KIM_ENROLLMENT_CODES:-KODE-DEMO-01}" target/updates &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 50); do (echo >/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done
java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
    -Djavax.net.ssl.trustStore=target/stand-in-trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -Djdk.net.hosts.file=target/stand-in.hosts \
    -cp "$classpath" com.solmeno.questvision.QuestHost "${args[@]}"
