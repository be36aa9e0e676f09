#!/bin/sh
# Stand-in for Tomcat's startup.sh (Tomcat is a host program and is not rebuilt here):
# it only records that it ran, in logs/tomcat-stub.log beside bin/.
cd "$(dirname "$0")/.." && mkdir -p logs && echo "$(date '+%F %T') startup.sh" >> logs/tomcat-stub.log
