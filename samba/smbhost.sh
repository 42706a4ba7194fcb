#!/usr/bin/env bash
# The computer the app talks to here: Debian's smbd on 127.0.0.1, own config, dirs and passdb.
# Usage: samba/smbhost.sh setup|start|stop|status   (root; apt-get install -y samba)
# Env: SMB_PORT=4455 SMB_USER=tester SMB_PASS=Tester-Pass-1 SMB_DIR=/tmp/cymerel-samba-$SMB_PORT
#      SMB_SIGNING=mandatory SMB_PROTOCOL=SMB3 (auto and SMB2_10 let anonymous users into public)
# Shares: files (writable, owned by SMB_USER), readonly, and public (readonly's folder, guests allowed).
# setup refills the folders with the sample files.
set -euo pipefail
PORT=${SMB_PORT:-4455}
SMBUSER=${SMB_USER:-tester}
SMBPASS=${SMB_PASS:-Tester-Pass-1}
D=${SMB_DIR:-/tmp/cymerel-samba-$PORT}
CONF=$D/smb.conf

setup() {
  rm -rf "$D/files" "$D/readonly"
  mkdir -p "$D"/{private,lock,state,cache,run,log} "$D/files/album" "$D/readonly"
  chmod 700 "$D/private"
  cat > "$CONF" <<CONF
[global]
   server role = standalone server
   netbios name = HOMENAS
   interfaces = 127.0.0.1
   bind interfaces only = yes
   smb ports = $PORT
   disable netbios = yes
   private dir = $D/private
   lock directory = $D/lock
   state directory = $D/state
   cache directory = $D/cache
   pid directory = $D/run
   ncalrpc dir = $D/run/ncalrpc
   binddns dir = $D/state/bind-dns
   usershare path =
   passdb backend = tdbsam:$D/private/passdb.tdb
   log file = $D/log/log.%m
   server signing = ${SMB_SIGNING:-mandatory}
   server max protocol = ${SMB_PROTOCOL:-SMB3}
   map to guest = Never
   load printers = no
   disable spoolss = yes
[files]
   path = $D/files
   valid users = $SMBUSER
   read only = no
[readonly]
   path = $D/readonly
   valid users = $SMBUSER
   read only = yes
[public]
   path = $D/readonly
   guest ok = yes
   read only = yes
CONF
  id "$SMBUSER" >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin "$SMBUSER"
  printf '%s\n%s\n' "$SMBPASS" "$SMBPASS" | smbpasswd -c "$CONF" -s -a "$SMBUSER" >/dev/null
  png "$D/files/photo.png" 0; png "$D/files/album/cover.png" 1
  printf '家里的共享文件夹\n' > "$D/files/notes.txt"
  printf '只读共享\n' > "$D/readonly/readme.txt"
  chown -R "$SMBUSER": "$D/files"; chmod -R a+rX "$D/readonly"
}

png() {  # a real 16x16 RGB PNG, colour by $2
  python3 - "$1" "$2" <<'PY'
import struct, sys, zlib
w, k = 16, int(sys.argv[2])
rows = b"".join(b"\0" + bytes(v for x in range(w) for v in (x * 16, y * 16, 200 * k)) for y in range(w))
chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
open(sys.argv[1], "wb").write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, w, 8, 2, 0, 0, 0))
                              + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))
PY
}

running() { [ -s "$D/run/smbd.pid" ] && kill -0 "$(cat "$D/run/smbd.pid")" 2>/dev/null; }
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }

start() {
  if running; then echo "smbd already running on 127.0.0.1:$PORT"; return; fi
  if listening; then echo "port $PORT is taken by another program (set SMB_PORT)" >&2; exit 1; fi
  setup
  /usr/sbin/smbd -D -s "$CONF"
  for _ in $(seq 100); do listening && { echo "smbd on 127.0.0.1:$PORT (user $SMBUSER, shares files, readonly, public)"; return; }; sleep 0.1; done
  echo "smbd did not start; see $D/log/log.smbd" >&2; exit 1
}

stop() {
  for f in "$D/run/smbd.pid" "$D/run/samba-dcerpcd.pid"; do
    [ -s "$f" ] || continue
    pid=$(cat "$f")
    if grep -qaE 'smbd|samba-dcerpcd' "/proc/$pid/cmdline" 2>/dev/null; then
      kill "$pid"; for _ in $(seq 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
      kill -0 "$pid" 2>/dev/null && kill -KILL "$pid"
    fi
    rm -f "$f"
  done
  echo stopped
}

case "${1:-}" in
  setup) setup ;;
  start) start ;;
  stop) stop ;;
  status) if running; then echo "running, pid $(cat "$D/run/smbd.pid"), 127.0.0.1:$PORT"; else echo "not running"; exit 1; fi ;;
  *) echo "usage: $0 setup|start|stop|status" >&2; exit 2 ;;
esac
