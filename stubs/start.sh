#!/usr/bin/env bash
# Starts the app here: builds it, then runs MlKitEngineActivity on the Robolectric host
# (stubs/host) with each given image handed to it as a camera frame.
# Usage: bash stubs/start.sh photo1.png [photo2.jpg ...]
set -euo pipefail
[ $# -gt 0 ] || { echo "usage: bash stubs/start.sh image.png [image2.jpg ...]" >&2; exit 2; }
images=()
for image in "$@"; do images+=("$(realpath "$image")"); done
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/host-classpath.txt -Dmdep.includeScope=test
java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/host-classpath.txt)" \
    com.solmeno.questvision.QuestHost "${images[@]}"
