#!/bin/sh
# Stand-in for the agent's start script: the agent is another program and is not rebuilt here.
# It only records that it was started, one line with the date in started.log beside this script.
cd "$(dirname "$0")" && echo "agent started $(date)" >> started.log
