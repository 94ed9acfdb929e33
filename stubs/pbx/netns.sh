#!/bin/bash
# Test network for the PBX stand-in (PbxStandIn.java, a stand-in for the PBX on the LAN).
#   netns.sh up [datafile]   (re)creates namespace pbxnsN with veth pbxN 10.77.N.1/24 (this side)
#                            <-> pbxNp 10.77.N.2/24 (pbxnsN), copies the data file (default: data.json
#                            here) to $PBX_RUN_DIR/data.json and starts the stand-in on that copy.
#   netns.sh ensure          starts it unless it is already running.
#   netns.sh down            stops the stand-in and deletes the namespace and the veth pair.
# N is PBX_NET (0 to 254, default 0): builds beside each other each get their own PBX.
# Needs root and iproute2. PBX_RUN_DIR (default /tmp/pbx-standin-N) holds data.json, pid, pbx.log
# and hosts (for -Djdk.net.hosts.file: the remote access host name points at this PBX).
# The stand-in re-reads $PBX_RUN_DIR/data.json when it changes: write it anew to change the PBX.
set -eu
HERE=$(cd "$(dirname "$0")" && pwd)
NET=${PBX_NET:-0}
RUN=${PBX_RUN_DIR:-/tmp/pbx-standin-$NET}
NS=pbxns$NET
APP_IF=pbx$NET
PBX_IF=pbx${NET}p
APP_IP=10.77.$NET.1
PBX_IP=10.77.$NET.2
GSON_JAR=${GSON_JAR:-$HOME/.m2/repository/com/google/code/gson/gson/2.8.5/gson-2.8.5.jar}

stop() {
    if [ -f "$RUN/pid" ]; then
        pid=$(cat "$RUN/pid")
        if kill "$pid" 2>/dev/null; then
            for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
            kill -9 "$pid" 2>/dev/null || true
        fi
        rm -f "$RUN/pid"
    fi
    # anything else this script left running inside the namespace, by id
    for pid in $(ip netns pids "$NS" 2>/dev/null); do kill "$pid" 2>/dev/null || true; done
    ip link del "$APP_IF" 2>/dev/null || true
    ip netns del "$NS" 2>/dev/null || true
}

start() {
    data=$(readlink -f "${1:-$HERE/data.json}")
    [ -f "$data" ] || { echo "no data file $data" >&2; exit 1; }
    [ -f "$GSON_JAR" ] || { echo "no gson jar $GSON_JAR (set GSON_JAR)" >&2; exit 1; }
    stop
    mkdir -p "$RUN"
    [ "$data" = "$(readlink -f "$RUN/data.json" 2>/dev/null || true)" ] || cp "$data" "$RUN/data.json"
    ip netns add "$NS"
    # the remote access host name is formed from the data file's productId, as given and in lower case
    product=$(sed -n 's/.*"productId" *: *"\([^"]*\)".*/\1/p' "$RUN/data.json" | head -n 1)
    printf '127.0.0.1 localhost\n%s %s.remote2.telephony.example\n%s %s.remote2.telephony.example\n' \
        "$PBX_IP" "${product,,}" "$PBX_IP" "$product" > "$RUN/hosts"
    ip link add "$APP_IF" type veth peer name "$PBX_IF"
    ip link set "$PBX_IF" netns "$NS"
    ip addr add "$APP_IP/24" brd + dev "$APP_IF"
    ip link set "$APP_IF" up
    ip -n "$NS" addr add "$PBX_IP/24" brd + dev "$PBX_IF"
    ip -n "$NS" link set "$PBX_IF" up
    ip -n "$NS" link set lo up
    ip netns exec "$NS" java -cp "$GSON_JAR" "$HERE/PbxStandIn.java" --address "$PBX_IP" \
        --files "$HERE/files" --keystore "$HERE/pbx.p12" "$RUN/data.json" > "$RUN/pbx.log" 2>&1 < /dev/null &
    echo $! > "$RUN/pid"
    for _ in $(seq 600); do
        if grep -q "PBX stand-in ready" "$RUN/pbx.log" && (exec 3<>/dev/tcp/$PBX_IP/8443) 2>/dev/null; then
            echo "PBX stand-in up at $PBX_IP (pid $(cat "$RUN/pid"), log $RUN/pbx.log)"
            return 0
        fi
        kill -0 "$(cat "$RUN/pid")" 2>/dev/null || break
        sleep 0.1
    done
    echo "PBX stand-in did not start:" >&2
    cat "$RUN/pbx.log" >&2
    stop
    exit 1
}

running() {
    [ -f "$RUN/pid" ] && kill -0 "$(cat "$RUN/pid")" 2>/dev/null && ip netns pids "$NS" >/dev/null 2>&1
}

case "${1:-}" in
    up) start "${2:-}" ;;
    ensure) running && echo "PBX stand-in already up (log $RUN/pbx.log)" || start "${2:-}" ;;
    down) stop; echo "PBX stand-in down" ;;
    *) echo "usage: $0 up [datafile] | ensure | down" >&2; exit 2 ;;
esac
