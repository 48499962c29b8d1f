#!/bin/sh
# Starts the stand-ins for the app's server (stubs/server, which can't be had here) and for Amazon
# S3 (stubs/s3, s3rver over TLS) in the background, waits until both answer, and records their
# pids. Any stand-ins it started before (by the recorded pids) are stopped first.
#
#   stubs/start.sh          start (or restart) both
#   stubs/start.sh stop     stop both
#
# Env: PORT (server, default 8088), S3_PORT (default 4568), STUBS_WORK (default target/stubs under
# the repo root: pids, logs, certificate, trust store, regions file, s3rver data; not committed).
# The test JVM needs the flags written to $STUBS_WORK/jvm-args. `mvn clean` removes that folder:
# start the stubs again after it.
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
repo=$(dirname "$stubs")
export STUBS_WORK=${STUBS_WORK:-$repo/target/stubs}
export PORT=${PORT:-8088}
export S3_PORT=${S3_PORT:-4568}
work=$STUBS_WORK
mkdir -p "$work"

stop() {
    for name in server s3; do
        if [ -f "$work/$name.pid" ]; then
            pid=$(cat "$work/$name.pid")
            if kill "$pid" 2>/dev/null; then
                i=0
                while kill -0 "$pid" 2>/dev/null && [ $i -lt 50 ]; do sleep 0.2; i=$((i + 1)); done
                echo "stopped $name (pid $pid)"
            fi
            rm -f "$work/$name.pid"
        fi
    done
}

stop
[ "$1" = "stop" ] && exit 0

if [ ! -d "$stubs/s3/node_modules/s3rver" ]; then
    (cd "$stubs/s3" && npm install --no-audit --no-fund --loglevel=error)
fi

nohup sh "$stubs/s3/start.sh" > "$work/s3.log" 2>&1 &
echo $! > "$work/s3.pid"
S3_ENDPOINT=https://127.0.0.1:$S3_PORT nohup java "$stubs/server/StubServer.java" "$PORT" \
    "$stubs/server/data.json" > "$work/server.log" 2>&1 &
echo $! > "$work/server.pid"

i=0
until curl -fs -o /dev/null "http://127.0.0.1:$PORT/demo" \
        && [ -f "$work/cert.pem" ] \
        && curl -fs -o /dev/null --cacert "$work/cert.pem" "https://127.0.0.1:$S3_PORT/"; do
    i=$((i + 1))
    if [ $i -gt 120 ]; then
        echo "stubs did not come up; see $work/server.log and $work/s3.log" >&2
        tail -n 20 "$work/server.log" "$work/s3.log" >&2
        stop
        exit 1
    fi
    sleep 0.5
done

echo "-Djavax.net.ssl.trustStore=$work/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit" \
    "-Dcom.amazonaws.regions.RegionUtils.fileOverride=$work/regions.xml" > "$work/jvm-args"
echo "server  http://127.0.0.1:$PORT (pid $(cat "$work/server.pid"), log $work/server.log)"
echo "s3      https://127.0.0.1:$S3_PORT (pid $(cat "$work/s3.pid"), log $work/s3.log)"
echo "jvm     $(cat "$work/jvm-args")"
