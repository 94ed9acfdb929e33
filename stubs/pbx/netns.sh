#!/bin/bash
# Test network for the PBX stand-in (PbxStandIn.java, a stand-in for the PBX on the LAN).
#   netns.sh up [datafile]   (re)creates namespace pbxns with veth pbx0 10.77.0.1/24 (this side)
#                            <-> pbx1 10.77.0.2/24 (pbxns), copies the data file (default: data.json
#                            here) to $PBX_RUN_DIR/data.json and starts the stand-in on that copy.
#   netns.sh down            stops the stand-in and deletes the namespace and the veth pair.
# Needs root and iproute2. PBX_RUN_DIR (default /tmp/pbx-standin) holds data.json, pid and pbx.log.
# The stand-in re-reads $PBX_RUN_DIR/data.json when it changes: write it anew to change the PBX.
set -eu
HERE=$(cd "$(dirname "$0")" && pwd)
RUN=${PBX_RUN_DIR:-/tmp/pbx-standin}
NS=pbxns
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
    ip link del pbx0 2>/dev/null || true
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
    ip link add pbx0 type veth peer name pbx1
    ip link set pbx1 netns "$NS"
    ip addr add 10.77.0.1/24 brd + dev pbx0
    ip link set pbx0 up
    ip -n "$NS" addr add 10.77.0.2/24 brd + dev pbx1
    ip -n "$NS" link set pbx1 up
    ip -n "$NS" link set lo up
    ip netns exec "$NS" java -cp "$GSON_JAR" "$HERE/PbxStandIn.java" --address 10.77.0.2 \
        --files "$HERE/files" --keystore "$HERE/pbx.p12" "$RUN/data.json" > "$RUN/pbx.log" 2>&1 < /dev/null &
    echo $! > "$RUN/pid"
    for _ in $(seq 600); do
        if grep -q "PBX stand-in ready" "$RUN/pbx.log" && (exec 3<>/dev/tcp/10.77.0.2/8443) 2>/dev/null; then
            echo "PBX stand-in up at 10.77.0.2 (pid $(cat "$RUN/pid"), log $RUN/pbx.log)"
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

case "${1:-}" in
    up) start "${2:-}" ;;
    down) stop; echo "PBX stand-in down" ;;
    *) echo "usage: $0 up [datafile] | down" >&2; exit 2 ;;
esac
