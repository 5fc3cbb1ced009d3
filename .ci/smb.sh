#!/usr/bin/env bash
# The SMB server that the network tests use: Debian's samba, smbd bound to 127.0.0.1 only, port 445 (jcifs 1.3.17
# has no setting for another server port, and discovery probes the default one), SMB1 allowed for jcifs.
#   eval "$(bash .ci/smb.sh start)"   installs samba when missing, starts smbd, prints the export lines below
#   bash .ci/smb.sh stop              stops that smbd (by its pid) and removes its folder
# Tests read: SMB_HOST, SMB_USER, SMB_PASS, SMB_GUEST_SHARE/SMB_GUEST_DIR (guest, writable) and
# SMB_USER_SHARE/SMB_USER_DIR (password only); each *_DIR is the local folder the share serves.
set -euo pipefail

case "${1:-}" in
start)
	if ! command -v smbd >/dev/null; then
		apt-get update -qq >&2
		DEBIAN_FRONTEND=noninteractive apt-get install -y -qq samba >&2
	fi
	if (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; then
		echo "127.0.0.1:445 is taken already (another smbd?)" >&2
		exit 1
	fi
	dir=$(mktemp -d /tmp/smb.XXXXXX)
	chmod 755 "$dir"
	mkdir -p "$dir"/{guest,user,private,lock,state,cache,pid,log}
	chmod 777 "$dir/guest" "$dir/user"
	user=$(id -un)
	pass=photo-$RANDOM$RANDOM
	cat >"$dir/smb.conf" <<EOF
[global]
	interfaces = 127.0.0.1
	bind interfaces only = yes
	smb ports = 445
	server min protocol = NT1
	map to guest = Bad User
	disable netbios = yes
	load printers = no
	printcap name = /dev/null
	disable spoolss = yes
	passdb backend = tdbsam:$dir/private/passdb.tdb
	private dir = $dir/private
	lock directory = $dir/lock
	state directory = $dir/state
	cache directory = $dir/cache
	pid directory = $dir/pid
	ncalrpc dir = $dir/state/ncalrpc
	log file = $dir/log/%m.log
[guest]
	path = $dir/guest
	guest ok = yes
	read only = no
	force user = $user
[user]
	path = $dir/user
	valid users = $user
	read only = no
	force user = $user
EOF
	printf '%s\n%s\n' "$pass" "$pass" | smbpasswd -c "$dir/smb.conf" -s -a "$user" >&2
	smbd -D -s "$dir/smb.conf"
	for _ in $(seq 50); do
		[ -s "$dir/pid/smbd.pid" ] && (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && break
		sleep 0.2
	done
	kill -0 "$(cat "$dir/pid/smbd.pid")"
	echo "export SMB_DIR=$dir SMB_HOST=127.0.0.1 SMB_USER=$user SMB_PASS=$pass"
	echo "export SMB_GUEST_SHARE=guest SMB_GUEST_DIR=$dir/guest SMB_USER_SHARE=user SMB_USER_DIR=$dir/user"
	;;
stop)
	[ -n "${SMB_DIR:-}" ] && [ -d "$SMB_DIR" ] || exit 0
	[ -s "$SMB_DIR/pid/smbd.pid" ] && kill "$(cat "$SMB_DIR/pid/smbd.pid")" 2>/dev/null || true
	sleep 1
	rm -rf "$SMB_DIR"
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 2
	;;
esac
