#!/usr/bin/env bash
# STAND-IN: not part of the product. Starts LdapStandIn.java (an UnboundID in-memory LDAP directory
# playing Active Directory) on 127.0.0.1:389 with users.ldif; runs in the foreground, Ctrl-C stops it.
#   stubs/ldap/start.sh [ldif] [port] [base DN]
# Port 389 is the help desk importer's fixed port (needs root or CAP_NET_BIND_SERVICE).
set -euo pipefail
cd "$(dirname "$0")"
VERSION=6.0.11
JAR=target/unboundid-ldapsdk-$VERSION.jar
if [ ! -f "$JAR" ]; then
  mvn -B -q dependency:copy -Dartifact=com.unboundid:unboundid-ldapsdk:$VERSION -DoutputDirectory=target
fi
exec java -cp "$JAR" LdapStandIn.java "$@"
