#!/usr/bin/env bash
# Stand-in for the platform's database host: installs Debian's mariadb-server when it is missing,
# starts it on localhost:3306 and creates the database ime and its user ime. Safe to run twice.
set -e
if ! command -v mariadbd >/dev/null; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq && apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  service mariadb start >/dev/null
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS ime CHARACTER SET utf8mb4;
  CREATE USER IF NOT EXISTS 'ime'@'localhost' IDENTIFIED BY 'ime';
  GRANT ALL ON ime.* TO 'ime'@'localhost';"
