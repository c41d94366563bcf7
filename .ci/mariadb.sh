#!/usr/bin/env bash
# Installs MariaDB from Debian if missing, starts it on 127.0.0.1:3306 and creates the user the
# server, ConfigureDB and the tests use (DB_USER/DB_PASSWORD, default desk/deskpw).
set -euo pipefail
DB_USER=${DB_USER:-desk}
DB_PASSWORD=${DB_PASSWORD:-deskpw}
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  nohup /usr/sbin/mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 > /tmp/mariadb.log 2>&1 &
  for i in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 0.5; done
fi
for h in localhost 127.0.0.1; do
  mariadb -uroot -e "CREATE USER IF NOT EXISTS '$DB_USER'@'$h' IDENTIFIED BY '$DB_PASSWORD'; GRANT ALL ON *.* TO '$DB_USER'@'$h' WITH GRANT OPTION;"
done
