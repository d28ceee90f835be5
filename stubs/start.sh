#!/usr/bin/env bash
# Starts the stand-ins (StandIns: HTTPS on 127.0.0.1:443 for every name in StandIns.HOSTS, HTTP on
# 1582 and 80, DNS on UDP 53; needs root) and prints on stdout only the JAVA_TOOL_OPTIONS value under
# which every JVM reaches them: a hosts file mapping those names to 127.0.0.1 and a trust store
# holding their certificate. Progress goes to stderr; files go to stubs/target/stand-ins.
#
#   stubs/start.sh [--version V] [--dist DIR] [--admin NAME[:PASSWORD]]...   start (or reuse) the stand-ins
#   stubs/start.sh stop                                                    stop them
#
# The release served is <repo>/dist at the Implementation-Version of dist/bin/zernmclauncher.jar unless
# given. Log: stubs/target/stand-ins/standins.log; crash reports and diag uploads: .../reports.
set -euo pipefail
unset JAVA_TOOL_OPTIONS
stubs=$(cd "$(dirname "$0")" && pwd)
repo=$(dirname "$stubs")
out=$stubs/target/stand-ins
jar=$stubs/target/stubs.jar
pidfile=$out/standins.pid
pass=changeit

running() { [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; }
stop() {
    if running; then
        kill "$(cat "$pidfile")"
        while running; do sleep 0.2; done
        echo "stand-ins stopped" >&2
    fi
    rm -f "$pidfile"
}
if [ "${1:-}" = stop ]; then stop; exit 0; fi

mkdir -p "$out"
if [ ! -f "$jar" ] || [ -n "$(find "$stubs/src" "$stubs/pom.xml" -newer "$jar" -print -quit)" ]; then
    stop
    echo "building $jar" >&2
    mvn -q -f "$repo/pom.xml" -pl stubs package -DskipTests >&2
fi

# key and trust stores for every host name (made again when the names change)
hosts=$(java -cp "$jar" me.solvirel.zernmc.stubs.StandIns --hosts)
if [ ! -f "$out/truststore.p12" ] || [ "$hosts" != "$(cat "$out/hosts.list" 2>/dev/null)" ]; then
    echo "making key and trust stores" >&2
    rm -f "$out/keystore.p12" "$out/truststore.p12"
    san=$(echo "$hosts" localhost | tr -s ' \n' '\n' | sed 's/^/dns:/' | paste -sd, -),ip:127.0.0.1
    keytool -genkeypair -alias standins -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=ZernMC stand-ins" \
        -ext "SAN=$san" -keystore "$out/keystore.p12" -storetype PKCS12 -storepass $pass -keypass $pass >&2
    keytool -exportcert -rfc -alias standins -keystore "$out/keystore.p12" -storepass $pass -file "$out/standins.pem" >&2
    keytool -importcert -noprompt -alias standins -file "$out/standins.pem" -keystore "$out/truststore.p12" \
        -storetype PKCS12 -storepass $pass >&2
    echo "$hosts" > "$out/hosts.list"
fi
{ echo "127.0.0.1 localhost $(hostname)"; for h in $hosts; do echo "127.0.0.1 $h"; done; } > "$out/hosts"

if ! running; then
    echo "starting stand-ins, log $out/standins.log" >&2
    cp "$jar" "$out/stubs-run.jar"    # a copy, so that a build replacing the jar does not pull it from under them
    nohup java -jar "$out/stubs-run.jar" --dist "$repo/dist" --keystore "$out/keystore.p12" --storepass $pass --reports "$out/reports" "$@" \
        < /dev/null > "$out/standins.log" 2>&1 &
    echo $! > "$pidfile"
fi
for _ in $(seq 100); do
    if curl -sf --cacert "$out/standins.pem" --resolve api.launcher.example:443:127.0.0.1 \
            https://api.launcher.example/launcher/version > /dev/null; then
        echo "-Djdk.net.hosts.file=$out/hosts -Djavax.net.ssl.trustStore=$out/truststore.p12 -Djavax.net.ssl.trustStorePassword=$pass -Dzernmc.diag.ip=127.0.0.1"
        exit 0
    fi
    running || break
    sleep 0.3
done
echo "stand-ins did not start; see $out/standins.log:" >&2
tail -20 "$out/standins.log" >&2
stop
exit 1
