#!/usr/bin/env bash
# Starts (or stops) the stand-in servers on this machine: bash stubs/servers/standins.sh start|stop
# start: installs what they need when missing (npm ci; each setup/*.sh, in name order), writes .run/hosts (the
# -Djdk.net.hosts.file file: every name in `hosts` -> $STANDIN_ADDR), makes a CA and one server certificate for all
# the names and the trust store .run/truststore.p12 (password changeit) holding the CA, then runs `node index.js` in
# the background (pid and log in .run/) and waits until it answers. Running it again restarts the servers.
# STANDIN_ADDR defaults to 127.0.0.1.
set -euo pipefail
cd "$(dirname "$0")"
here=$(pwd)
run=$here/.run
export STANDIN_ADDR=${STANDIN_ADDR:-127.0.0.1}

stop() {
  if [ -f "$run/pid" ]; then
    local pid
    pid=$(cat "$run/pid")
    if kill -0 "$pid" 2>/dev/null; then
      kill "$pid"
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    fi
    rm -f "$run/pid"
  fi
  rm -f "$run/ready"
}

install() {
  command -v node >/dev/null || { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y nodejs npm; }
  command -v openssl >/dev/null || { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y openssl; }
  if [ ! -f node_modules/.package-lock.json ] || ! cmp -s package-lock.json .run/installed-lock.json; then
    npm ci --no-audit --no-fund --loglevel=error
    cp package-lock.json .run/installed-lock.json
  fi
  local s
  for s in setup/*.sh; do
    [ -f "$s" ] && bash "$s"
  done
  return 0
}

names() { sed -e 's/#.*//' -e 's/[[:space:]]//g' hosts | grep -v '^$' | sort -u; }

hosts_file() {
  { echo "127.0.0.1 localhost $(hostname)"
    names | sed "s/^/$STANDIN_ADDR /"
  } > "$run/hosts"
}

certificates() {
  if [ ! -f "$run/ca.key" ] || [ ! -f "$run/truststore.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Stand-in servers CA" \
      -keyout "$run/ca.key" -out "$run/ca.crt" 2>/dev/null
    rm -f "$run/truststore.p12" "$run/cert.names"
    keytool -importcert -noprompt -alias standin-ca -file "$run/ca.crt" \
      -keystore "$run/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
  fi
  names > "$run/names.now"
  if [ -f "$run/server.crt" ] && cmp -s "$run/names.now" "$run/cert.names"; then
    rm -f "$run/names.now"
    return 0
  fi
  local san
  san=$(sed 's/^/DNS:/' "$run/names.now" | paste -sd,)
  openssl req -newkey rsa:2048 -nodes -subj "/CN=stand-in servers" \
    -keyout "$run/server.key" -out "$run/server.csr" 2>/dev/null
  printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nextendedKeyUsage=serverAuth\n' "$san" > "$run/server.ext"
  openssl x509 -req -in "$run/server.csr" -CA "$run/ca.crt" -CAkey "$run/ca.key" -CAcreateserial \
    -days 825 -sha256 -extfile "$run/server.ext" -out "$run/server.crt" 2>/dev/null
  mv "$run/names.now" "$run/cert.names"
}

start() {
  mkdir -p "$run"
  stop
  install
  hosts_file
  certificates
  nohup node index.js > "$run/log" 2>&1 &
  echo $! > "$run/pid"
  for _ in $(seq 300); do
    if [ -f "$run/ready" ]; then
      echo "stand-ins started on $STANDIN_ADDR (log: $run/log)"
      return 0
    fi
    kill -0 "$(cat "$run/pid")" 2>/dev/null || break
    sleep 0.2
  done
  echo "stand-ins failed to start; log:" >&2
  tail -20 "$run/log" >&2
  stop
  return 1
}

case "${1:-}" in
  start) start ;;
  stop) stop; echo "stand-ins stopped" ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
