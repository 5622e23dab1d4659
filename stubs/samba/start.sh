#!/usr/bin/env bash
# Starts Debian's smbd on 127.0.0.1:PORT with a fresh, empty share "share" and the SMB user USER.
# usage: start.sh DIR [PORT] [USER] [PASSWORD]   (stop: kill "$(cat DIR/pid/smbd.pid)")
set -euo pipefail
dir=$(mkdir -p "$1" && cd "$1" && pwd)
port=${2:-4445} user=${3:-$(id -un)} password=${4:-secret}
[ -f "$dir/pid/smbd.pid" ] && kill "$(cat "$dir/pid/smbd.pid")" 2>/dev/null && sleep 1
rm -rf "$dir/share"
mkdir -p "$dir"/{share,state,lock,private,cache,pid,ncalrpc,log}
sed -e "s|@DIR@|$dir|g" -e "s|@PORT@|$port|g" "$(dirname "$0")/smb.conf.in" > "$dir/smb.conf"
printf '%s\n%s\n' "$password" "$password" | smbpasswd -c "$dir/smb.conf" -a -s "$user" >/dev/null
/usr/sbin/smbd -D -s "$dir/smb.conf"
for _ in $(seq 50); do
	(exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && exit 0
	sleep 0.2
done
echo "smbd did not start; see $dir/log" >&2
exit 1
