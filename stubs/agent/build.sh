#!/bin/sh
# STAND-IN: not part of the product. Builds the stand-in agent (stubs/agent) into an agent home:
#   $AGENT_HOME/lib/standin-agent.jar  the stand-in plus the project's own agent-side classes, compiled
#                                      from desktop/src/main/java (com.allarel.agent, common, task, alert,
#                                      files, web.common, com.fentenia.server.ObjectXMLConvertor, com.rds.util)
#   $AGENT_HOME/lib/*.jar              the libraries, fetched from Maven Central with mvn dependency:copy
#   $AGENT_HOME/conf, log, temp        made by AgentConfig at start (its home is two folders above the jar)
# AGENT_HOME defaults to stubs/agent/target/home; one home per running agent.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
SRC=$(cd "$HERE/../../desktop/src/main/java" && pwd)
AGENT_HOME=${AGENT_HOME:-$HERE/target/home}
mkdir -p "$AGENT_HOME/lib"
AGENT_HOME=$(cd "$AGENT_HOME" && pwd)
CLASSES=$AGENT_HOME/classes

for a in commons-httpclient:commons-httpclient:3.1 commons-logging:commons-logging:1.0.4 \
		commons-codec:commons-codec:1.17.0 com.thoughtworks.xstream:xstream:1.4.21 \
		io.github.x-stream:mxparser:1.2.2 xmlpull:xmlpull:1.1.3.1 \
		org.cometd.java:bayeux-api:2.4.3 org.cometd.java:cometd-java-common:2.4.3 \
		org.cometd.java:cometd-java-client:2.4.3 \
		org.eclipse.jetty:jetty-client:7.6.4.v20120524 org.eclipse.jetty:jetty-http:7.6.4.v20120524 \
		org.eclipse.jetty:jetty-io:7.6.4.v20120524 org.eclipse.jetty:jetty-util:7.6.4.v20120524 \
		org.slf4j:slf4j-api:1.6.6 com.extjs:gxt:2.3.1-gwt22; do
	jar=$(echo "$a" | awk -F: '{print $2 "-" $3 ".jar"}')
	if [ ! -f "$AGENT_HOME/lib/$jar" ]; then
		(cd "$AGENT_HOME/lib" && mvn -q -B dependency:copy -Dartifact="$a" -DoutputDirectory=.)
	fi
done

CP=$(ls "$AGENT_HOME"/lib/*.jar | grep -v '/standin-agent.jar$' | tr '\n' ':')
rm -rf "$CLASSES" && mkdir -p "$CLASSES"
javac -nowarn -encoding UTF-8 --release 8 -cp "$CP" -sourcepath "$SRC" -d "$CLASSES" -implicit:class \
	$(find "$HERE/src" -name '*.java') \
	"$SRC"/com/allarel/task/*.java "$SRC"/com/allarel/alert/*.java "$SRC"/com/allarel/files/*.java \
	"$SRC"/com/allarel/web/common/*.java
jar cf "$AGENT_HOME/lib/standin-agent.jar" -C "$CLASSES" .
echo "built $AGENT_HOME/lib/standin-agent.jar"
