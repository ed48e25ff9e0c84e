#!/usr/bin/env bash
# Starts or stops the stand-in server for the app's hosts (see Server.java).
#   stubs/server/run.sh start | stop
# The app's tests reach it through stubs/server/hosts and trust its certificate through
# target/server/trust.p12 (both set in the pom's surefire argLine).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
work="$here/../../target/server"
pass=enthiran
case "${1:-}" in
start)
    mkdir -p "$work"
    if [ ! -f "$work/trust.p12" ]; then
        keytool -genkeypair -keystore "$work/server.p12" -storetype PKCS12 -storepass $pass -alias server \
            -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.fanposts.example" \
            -ext "SAN=dns:www.fanposts.example,dns:www.content-host.example" 2>/dev/null
        keytool -exportcert -keystore "$work/server.p12" -storepass $pass -alias server -file "$work/server.crt" 2>/dev/null
        keytool -importcert -noprompt -keystore "$work/trust.p12" -storetype PKCS12 -storepass $pass \
            -alias server -file "$work/server.crt" 2>/dev/null
    fi
    "$0" stop
    nohup java "$here/Server.java" "$here/data" "$work/server.p12" $pass > "$work/server.log" 2>&1 &
    echo $! > "$work/server.pid"
    for _ in $(seq 1 60); do
        if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then echo "stand-in server started"; exit 0; fi
        sleep 0.5
    done
    cat "$work/server.log"; exit 1 ;;
stop)
    if [ -f "$work/server.pid" ]; then
        kill "$(cat "$work/server.pid")" 2>/dev/null || true
        rm -f "$work/server.pid"
        sleep 0.5
    fi ;;
*)
    echo "usage: $0 start|stop"; exit 2 ;;
esac
