#!/bin/bash
# Client update, started by the client from its working folder just before it exits: waits for it to
# end, then copies the unpacked package (download/client/tmp/files) over the client's folder. The
# client itself handles download/client/tmp/script.json at its next start.
cd "$(dirname "$0")" || exit 1
SRC=download/client/tmp/files
for i in $(seq 1 30); do
	pgrep -f "nc.cloudinspect.ui.CloudInspect" >/dev/null || break
	sleep 1
done
mkdir -p logs
if [ -d "$SRC" ]; then
	cp -r "$SRC"/. ./ && rm -rf "$SRC"
	echo "$(date '+%F %T') client updated from $SRC" >> logs/update.log
else
	echo "$(date '+%F %T') update folder $SRC not found" >> logs/update.log
	exit 1
fi
