#!/bin/bash
# The database of the Parse stand-in (sites/parse.js): Debian's PostgreSQL with PostGIS, one server for the
# machine on 127.0.0.1:5432 only. Installs the packages when missing, makes and starts the cluster, and makes
# the role and database `parse` (password `parse`) with the postgis extension. Idempotent; run by standins.sh.
set -e

export DEBIAN_FRONTEND=noninteractive
if ! ls /usr/lib/postgresql/*/lib/postgis-3.so >/dev/null 2>&1; then
    apt-get install -y postgresql postgresql-common >/dev/null 2>&1 || { apt-get update >/dev/null; apt-get install -y postgresql postgresql-common >/dev/null; }
    ver=$(ls /usr/lib/postgresql | sort -V | tail -1)
    apt-get install -y "postgresql-$ver-postgis-3" >/dev/null
fi
ver=$(ls /usr/lib/postgresql | sort -V | tail -1)

if ! pg_lsclusters -h | awk '{print $1" "$2}' | grep -qx "$ver main"; then
    pg_createcluster "$ver" main >/dev/null
fi
conf=/etc/postgresql/$ver/main/conf.d/standin.conf
if [ ! -f "$conf" ]; then
    mkdir -p "$(dirname "$conf")"
    echo "listen_addresses = '127.0.0.1'" > "$conf"
    pg_ctlcluster "$ver" main stop >/dev/null 2>&1 || true
fi
if ! pg_lsclusters -h | awk -v v="$ver" '$1==v && $2=="main" {print $4}' | grep -q online; then
    pg_ctlcluster "$ver" main start
fi

psql_pg() { su postgres -c "psql -v ON_ERROR_STOP=1 -qAt $*"; }
for i in $(seq 1 30); do psql_pg "-c 'select 1'" >/dev/null 2>&1 && break; sleep 1; done
if [ "$(psql_pg "-c \"select 1 from pg_roles where rolname='parse'\"")" != "1" ]; then
    psql_pg "-c \"create role parse login password 'parse'\""
fi
if [ "$(psql_pg "-c \"select 1 from pg_database where datname='parse'\"")" != "1" ]; then
    psql_pg "-c 'create database parse owner parse'"
fi
psql_pg "-d parse -c 'create extension if not exists postgis'"
