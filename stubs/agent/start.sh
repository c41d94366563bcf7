#!/bin/sh
# STAND-IN: not part of the product. Starts the stand-in agent built by build.sh, e.g.
#   stubs/agent/start.sh --server 127.0.0.1 --port 8080 --customer 0 --folder /tmp/agent-files
# (AGENT_HOME as for build.sh; DISPLAY set for screenshots, e.g. Xvfb :99 & DISPLAY=:99)
HERE=$(cd "$(dirname "$0")" && pwd)
AGENT_HOME=${AGENT_HOME:-$HERE/target/home}
exec java -cp "$AGENT_HOME/lib/*" standin.StandInAgent "$@"
