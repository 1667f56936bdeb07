#!/bin/sh
# Stand-in for the help system's IC_start.sh (the help system is not here): starts the help server
# stand-in (stubs.infocenter.HelpServer) for the folder this script is in and returns; the server
# runs on in the background with -port N on its command line, logs to IC.log and writes its pid to
# IC.pid. Settings come from IC.ini in this folder, lines key=value (the last one of a key wins):
#   port=N        HTTP port of the server (default 8888)
#   java=PATH     java command (default: java on the PATH)
#   classpath=CP  where stubs.infocenter.HelpServer is (default: ../target/stubs.jar and
#                 ../target/classes, i.e. the stubs module when this is stubs/infocenter)
#   jvmargs=...   more arguments for java, args=... more arguments for the server, each shell-quoted
#                 (makeinfocenter writes them from its <commandline> element)
cd "$(dirname "$0")" || exit 1
setting() { sed -n "s/^$1=//p" IC.ini 2>/dev/null | tail -n 1; }
PORT=$(setting port); JAVA=$(setting java); CP=$(setting classpath)
JVMARGS=$(setting jvmargs); ARGS=$(setting args)
eval "set -- $JVMARGS -cp \"\${CP:-../target/stubs.jar:../target/classes}\" stubs.infocenter.HelpServer -port \"\${PORT:-8888}\" -dir \"\$PWD\" $ARGS"
nohup "${JAVA:-java}" "$@" >IC.log 2>&1 </dev/null &
echo "Help server starting on port ${PORT:-8888}, log in $PWD/IC.log"
