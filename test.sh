#!/usr/bin/env bash
# Builds the library and runs all its tests against a throwaway KDC: Debian's krb5-kdc,
# serving realm EXAMPLE.COM on loopback (UDP and TCP on KDC_PORT, TCP alone on KDC_TCP_PORT).
set -eu
cd "$(dirname "$0")"
export PATH="$PATH:/usr/sbin:/sbin"
if ! command -v krb5kdc >/dev/null || ! command -v kdb5_util >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y krb5-kdc
fi

port=${KDC_PORT:-48088}
tcp_port=${KDC_TCP_PORT:-48089}
idle_port=${KDC_IDLE_PORT:-48090}
dir=$PWD/target/kdc
rm -rf "$dir"
mkdir -p "$dir"

cat > "$dir/krb5.conf" <<CONF
[libdefaults]
    default_realm = EXAMPLE.COM

[realms]
    EXAMPLE.COM = {
        kdc = localhost:$port
    }
    TCPONLY.TEST = {
        kdc = localhost:$tcp_port
    }
    FALLBACK.TEST = {
        kdc = localhost:$idle_port
        kdc = localhost:$port
    }
    NOKDC.TEST = {
        admin_server = localhost
    }
CONF

cat > "$dir/kdc.conf" <<CONF
[kdcdefaults]
    kdc_listen = 127.0.0.1:$port
    kdc_tcp_listen = 127.0.0.1:$port, 127.0.0.1:$tcp_port

[realms]
    EXAMPLE.COM = {
        database_name = $dir/principal
        key_stash_file = $dir/stash
    }

[logging]
    kdc = FILE:$dir/kdc.log
CONF

export KRB5_CONFIG=$dir/krb5.conf KRB5_KDC_PROFILE=$dir/kdc.conf
kdb5_util -r EXAMPLE.COM create -s -P "$(head -c 12 /dev/urandom | od -An -tx1 | tr -d ' \n')" >/dev/null
krb5kdc -n -r EXAMPLE.COM &
kdc_pid=$!
trap 'kill $kdc_pid 2>/dev/null || true' EXIT
for i in $(seq 50); do
    grep -q 'commencing operation' "$dir/kdc.log" 2>/dev/null && break
    kill -0 $kdc_pid 2>/dev/null || { cat "$dir/kdc.log"; exit 1; }
    sleep 0.2
done

mvn -B -ntp test -Djava.security.krb5.conf="$dir/krb5.conf"
