#!/usr/bin/env bash
# Starts the page server stand-in and the browser in MicroEmulator's window.
# Usage: ./run.sh [server-port]   (extra java options for the emulator come from $EMU_OPTS)
set -euo pipefail
cd "$(dirname "$0")"
PORT=${1:-8080}
mvn -q -B -DskipTests package
EMU=$(cat target/emu.classpath)
sed "s|^Page-Server:.*|Page-Server: http://127.0.0.1:$PORT/|" browser.jad > target/browser.jad
java -cp target/classes PageServer "$PORT" &
trap 'kill $! 2>/dev/null' EXIT
java -Duser.home="${EMU_HOME:-target/emuhome}" -Dbatterylevel=100 ${EMU_OPTS:-} -cp "$EMU:target/classes" org.microemu.app.Main \
    --impl org.microemu.cldc.file.FileSystem --logCallLocation false Browser --propertiesjad target/browser.jad
