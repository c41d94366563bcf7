#!/usr/bin/env bash
# STAND-IN: not part of the product. Starts GreenMail (com.icegreen:greenmail-standalone from Maven
# Central), a real SMTP/POP3/IMAP server that keeps all mail in memory and delivers nothing outside,
# on 127.0.0.1 in place of the mail servers of both products (outgoing SMTP, support mailboxes).
#
#   stubs/mail/start.sh            runs in the foreground; Ctrl-C stops it (all mail is lost)
#
# Ports: SMTP 3025, POP3 3110, IMAP 3143 (SSL: SMTPS 3465, POP3S 3995, IMAPS 3993, self-signed);
# GreenMail's own REST API on 8083 (MAIL_API_PORT), away from Tomcat's 8080.
# Accounts (login:password@domain; the address is login@domain), override with MAIL_USERS:
#   support:secret@helpdesk.example   the support mailbox the help desk checks
#   alice:secret@customer.example     a requester
# Mail to any other address is kept in a mailbox created on delivery (login and password = the address).
set -euo pipefail
cd "$(dirname "$0")"
VERSION=1.6.15
JAR=target/greenmail-standalone-$VERSION.jar
if [ ! -f "$JAR" ]; then
  mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:$VERSION -DoutputDirectory=target
fi
exec java -Dgreenmail.setup.test.all -Dgreenmail.all.hostname=127.0.0.1 \
  -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=${MAIL_API_PORT:-8083} \
  -Dgreenmail.users="${MAIL_USERS:-support:secret@helpdesk.example,alice:secret@customer.example}" \
  -jar "$JAR"
