#!/usr/bin/env bash
# Start the web application on this machine: MariaDB on 127.0.0.1:3306, Tomcat 9 on 127.0.0.1:8080 (HTTPS 9009).
#   ./run.sh          build if needed, (re)deploy desktop.war and start everything in the background
#   ./run.sh stop     stop Tomcat (MariaDB keeps running)
# Settings (environment): DB_NAME (desktop), DB_USER (desk), DB_PASSWORD (deskpw), RUN_DIR (./run), PORT (8080),
#   HTTPS_PORT (9009, the port of the login page's "Secure access" link)
set -euo pipefail
cd "$(dirname "$0")"
TOP=$(pwd)
RUN_DIR=${RUN_DIR:-$TOP/run}
DB_NAME=${DB_NAME:-desktop}
DB_USER=${DB_USER:-desk}
DB_PASSWORD=${DB_PASSWORD:-deskpw}
PORT=${PORT:-8080}
HTTPS_PORT=${HTTPS_PORT:-9009}
TOMCAT_VERSION=9.0.117
DRIVER=com.mysql:mysql-connector-j:8.0.33
T=$RUN_DIR/apache-tomcat-$TOMCAT_VERSION
export CATALINA_PID=$RUN_DIR/tomcat.pid

stop_tomcat() {
  if [ -f "$CATALINA_PID" ] && kill -0 "$(cat "$CATALINA_PID")" 2>/dev/null; then
    "$T/bin/catalina.sh" stop 30 -force >/dev/null 2>&1 || true
  fi
  rm -f "$CATALINA_PID"
}
if [ "${1:-}" = stop ]; then stop_tomcat; echo "Tomcat stopped."; exit 0; fi

# 1. MariaDB
bash "$TOP/.ci/mariadb.sh"
mariadb -uroot -e "CREATE DATABASE IF NOT EXISTS \`$DB_NAME\` CHARACTER SET utf8mb4;"

# nsis makes the agent installer; stubs/wine lets the command the code runs reach it
command -v makensis >/dev/null 2>&1 || { apt-get update -q; DEBIAN_FRONTEND=noninteractive apt-get install -y -q nsis >/dev/null; }
export PATH="$TOP/stubs/wine:$PATH"

# 2. build
if [ ! -f desktop/target/desktop.war ] || [ ! -f ConfigureDB/target/ConfigureDB.jar ]; then
  mvn -B -q -DskipTests package
fi

# 3. Tomcat 9 from Maven Central, JDBC driver in its lib/
mkdir -p "$RUN_DIR"
if [ ! -x "$T/bin/catalina.sh" ]; then
  mvn -B -q dependency:copy -Dartifact=org.apache.tomcat:tomcat:$TOMCAT_VERSION:tar.gz -DoutputDirectory="$RUN_DIR"
  tar xzf "$RUN_DIR/tomcat-$TOMCAT_VERSION.tar.gz" -C "$RUN_DIR"
  rm -rf "$T/webapps/"{docs,examples,ROOT,host-manager,manager}
  sed -i "s#<Server port=\"8005\"#<Server port=\"-1\"#; s#<Connector port=\"8080\" protocol#<Connector port=\"$PORT\" address=\"127.0.0.1\" protocol#" "$T/conf/server.xml"
fi
mvn -B -q dependency:copy -Dartifact=$DRIVER -DoutputDirectory="$T/lib"
stop_tomcat

# HTTPS connector with a self-signed key (conf/desktop.p12), made once
if [ ! -f "$T/conf/desktop.p12" ]; then
  keytool -genkeypair -alias tomcat -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 -keystore "$T/conf/desktop.p12" \
    -storepass changeit -dname "CN=localhost" -ext san=ip:127.0.0.1,dns:localhost 2>/dev/null
fi
SSL="<Connector port=\"$HTTPS_PORT\" address=\"127.0.0.1\" protocol=\"org.apache.coyote.http11.Http11NioProtocol\" SSLEnabled=\"true\" scheme=\"https\" secure=\"true\"><SSLHostConfig><Certificate certificateKeystoreFile=\"conf/desktop.p12\" certificateKeystorePassword=\"changeit\" type=\"RSA\"/></SSLHostConfig></Connector>"
sed -i '/conf\/desktop.p12/d' "$T/conf/server.xml"
sed -i "s#</Service>#    $SSL\n</Service>#" "$T/conf/server.xml"

# 4. the jdbc/ds Resource in conf/context.xml (the same element ConfigureDB writes)
URL="jdbc:mysql://127.0.0.1:3306/$DB_NAME?useUnicode=yes\&amp;characterEncoding=UTF8\&amp;autoReconnect=true\&amp;useSSL=false\&amp;allowPublicKeyRetrieval=true"
RES="<Resource name=\"jdbc/ds\" auth=\"Container\" type=\"javax.sql.DataSource\" maxActive=\"100\" maxIdle=\"30\" maxWait=\"10000\" username=\"$DB_USER\" password=\"$DB_PASSWORD\" driverClassName=\"com.mysql.jdbc.Driver\" url=\"$URL\"/>"
sed -i '/<Resource name="jdbc\/ds"/d' "$T/conf/context.xml"
sed -i "s#</Context>#    $RES\n</Context>#" "$T/conf/context.xml"

# the server's own messages (com.common.server.ServerBundle reads <tomcat>/conf/server*.properties)
cp desktop/src/main/conf/server*.properties "$T/conf/"
# the help desk's SSO script templates (com.fentenia.server.servlets.SsoScriptServlet reads <tomcat>/data/sso/)
mkdir -p "$T/data/sso" && cp desktop/src/main/data/sso/* "$T/data/sso/"

# 5. ConfigureDB beside it (bin/), so the user can point the server at another database
cp ConfigureDB/target/ConfigureDB.jar "$T/bin/"

# 6. deploy and start
rm -rf "$T/webapps/desktop" "$T/webapps/desktop.war"
cp desktop/target/desktop.war "$T/webapps/"
"$T/bin/catalina.sh" start >/dev/null
for i in $(seq 1 120); do
  curl -s -o /dev/null "http://127.0.0.1:$PORT/desktop/" && break; sleep 1
done
cat <<MSG
Started (log: $T/logs/catalina.out).
  Desktop management: http://127.0.0.1:$PORT/desktop/index.html
  Help desk:          http://127.0.0.1:$PORT/desktop/helpdesk.html
  Portal:             http://127.0.0.1:$PORT/desktop/vellelor.html
  Secure access:      https://127.0.0.1:$HTTPS_PORT/desktop/index.html (self-signed certificate)
Stop with: ./run.sh stop
MSG
