#!/bin/bash
# Installs (where missing) and starts MariaDB and memcached on this machine's loopback,
# then creates the databases and the user that src/main/resources/config.properties names.
# Running it twice does no harm.
set -e
if ! command -v mariadbd >/dev/null || ! command -v memcached >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server memcached
fi
service mariadb start
service memcached start
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS upyun;
CREATE DATABASE IF NOT EXISTS yupoofs_a;
CREATE DATABASE IF NOT EXISTS yupoofs_b;
CREATE DATABASE IF NOT EXISTS yupoofs_c;
CREATE DATABASE IF NOT EXISTS yupoofs_d;
CREATE USER IF NOT EXISTS 'upyun'@'127.0.0.1' IDENTIFIED BY 'upyun';
GRANT ALL ON upyun.* TO 'upyun'@'127.0.0.1';
GRANT ALL ON `yupoofs\_%`.* TO 'upyun'@'127.0.0.1';
SQL
