#!/bin/sh
# Stand-in for the help system's IC_end.sh (the help system is not here): stops the help server
# stand-in that IC_start.sh started from this folder (the pid in IC.pid, which the server removes
# when it ends) and returns once it has ended, or after 5 seconds.
cd "$(dirname "$0")" || exit 1
if [ ! -f IC.pid ]; then
  echo "No IC.pid in $PWD: no help server started from here"
  exit 1
fi
PID=$(cat IC.pid)
if ! kill "$PID" 2>/dev/null; then
  echo "Help server $PID is not running"
  rm -f IC.pid
  exit 1
fi
i=0
while [ -f IC.pid ] && kill -0 "$PID" 2>/dev/null && [ $i -lt 50 ]; do sleep 0.1; i=$((i+1)); done
echo "Help server $PID stopped"
