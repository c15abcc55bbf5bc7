#!/usr/bin/env bash
# The LAN for a run: two network namespaces that this script makes, joined by a veth pair, one
# for the app and one for the PC stand-in (both listen on TCP 19680, so they can't share one).
# Nothing in them reaches this machine's real network. Needs root and iproute2.
#   stubs/lan.sh up            make the namespaces (kept as they are if they exist)
#   stubs/lan.sh down          remove them
#   stubs/lan.sh app CMD...    run CMD in the app's namespace
#   stubs/lan.sh pc CMD...     run CMD in the PC's namespace
#   stubs/lan.sh props         the Maven/JVM properties that tell a run about this LAN
# Settings: LAN_SUBNET (first three numbers, default 10.213.7), LAN_APP_NS, LAN_PC_NS.
set -euo pipefail
app_ns=${LAN_APP_NS:-ulv-app}
pc_ns=${LAN_PC_NS:-ulv-pc}
subnet=${LAN_SUBNET:-10.213.7}
app_if=ulv-a
pc_if=ulv-p

down() {
  ip netns del "$app_ns" 2>/dev/null || true
  ip netns del "$pc_ns" 2>/dev/null || true
}

case "${1:-}" in
  up)
    if ip netns list | grep -q "^$app_ns\b" && ip netns list | grep -q "^$pc_ns\b"; then
      exit 0
    fi
    down
    ip netns add "$app_ns"
    ip netns add "$pc_ns"
    ip link add "$app_if" type veth peer name "$pc_if"
    ip link set "$app_if" netns "$app_ns"
    ip link set "$pc_if" netns "$pc_ns"
    ip -n "$app_ns" addr add "$subnet.1/24" broadcast + dev "$app_if"
    ip -n "$pc_ns" addr add "$subnet.2/24" broadcast + dev "$pc_if"
    for ns in "$app_ns" "$pc_ns"; do
      ip -n "$ns" link set lo up
    done
    ip -n "$app_ns" link set "$app_if" up
    ip -n "$pc_ns" link set "$pc_if" up
    ;;
  down)
    down
    ;;
  app)
    shift
    exec ip netns exec "$app_ns" "$@"
    ;;
  pc)
    shift
    exec ip netns exec "$pc_ns" "$@"
    ;;
  props)
    echo "-Dlan.interface=$app_if -Dlan.pc.namespace=$pc_ns -Dlan.pc.address=$subnet.2"
    ;;
  *)
    sed -n '2,11p' "$0"
    exit 2
    ;;
esac
