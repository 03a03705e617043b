#!/usr/bin/env bash
# Starts, on loopback, the real servers that the terminal and remote desktop tests talk to
# (Debian's packages: openssh-server, inetutils-telnetd with socat as its inetd, xvfb and x11vnc):
#   SSH     127.0.0.1:${VM_SSH_PORT:-2222}   user garneliatest, password garnelia-pw, and the keys in $dir/id_ed25519 and $dir/id_rsa
#   telnet  127.0.0.1:${VM_TELNET_PORT:-2323} same user
#   VNC     127.0.0.1:${VM_VNC_PORT:-5999}   Xvfb display :${VM_DISPLAY:-77}, VNC password garnelia
#   VNC     127.0.0.1:${VM_VNC_OPEN_PORT:-5998}   the same display with no VNC password (for the consoles that the
#           stand-ins relay, which a ticket or session authorises, not a VNC password)
#   RDP     127.0.0.1:${VM_RDP_PORT:-3390}   xrdp (with xorgxrdp): the test user's own desktop, logged in with PAM
# Usage: vm-servers.sh start|stop [dir]   (dir holds keys, pids and logs; default /tmp/garnelia-vm-servers;
#        tests started with the servers elsewhere read the key from $VM_SERVERS_DIR)
set -euo pipefail
cmd=${1:-start}
dir=${2:-/tmp/garnelia-vm-servers}
ssh_port=${VM_SSH_PORT:-2222} telnet_port=${VM_TELNET_PORT:-2323} vnc_port=${VM_VNC_PORT:-5999} open_vnc_port=${VM_VNC_OPEN_PORT:-5998} display=${VM_DISPLAY:-77}
rdp_port=${VM_RDP_PORT:-3390}
user=garneliatest password=garnelia-pw

stop() {
  for p in "$dir"/*.pid; do [ -f "$p" ] && kill "$(cat "$p")" 2>/dev/null || true; rm -f "$p"; done
}

if [ "$cmd" = stop ]; then stop; exit 0; fi
mkdir -p "$dir"
stop

# the test user, with a password and a key
id "$user" >/dev/null 2>&1 || useradd -m -s /bin/bash "$user"
echo "$user:$password" | chpasswd
[ -f "$dir/id_ed25519" ] || ssh-keygen -q -t ed25519 -N "" -f "$dir/id_ed25519"
# and an RSA key in PEM form, the only kind the VNC screen's SSH tunnel (ganymed) reads
[ -f "$dir/id_rsa" ] || ssh-keygen -q -t rsa -b 2048 -m PEM -N "" -f "$dir/id_rsa"
home=$(getent passwd "$user" | cut -d: -f6)
mkdir -p "$home/.ssh" && touch "$home/.ssh/authorized_keys"
for key in id_ed25519 id_rsa; do
  grep -qxF "$(cat "$dir/$key.pub")" "$home/.ssh/authorized_keys" || cat "$dir/$key.pub" >> "$home/.ssh/authorized_keys"
done
chown -R "$user" "$home/.ssh" && chmod 700 "$home/.ssh" && chmod 600 "$home/.ssh/authorized_keys"

# sshd with its own host key and config
[ -f "$dir/ssh_host_ed25519_key" ] || ssh-keygen -q -t ed25519 -N "" -f "$dir/ssh_host_ed25519_key"
[ -f "$dir/ssh_host_rsa_key" ] || ssh-keygen -q -t rsa -b 2048 -N "" -f "$dir/ssh_host_rsa_key"
mkdir -p /run/sshd
cat > "$dir/sshd_config" <<CFG
ListenAddress 127.0.0.1
Port $ssh_port
HostKey $dir/ssh_host_ed25519_key
HostKey $dir/ssh_host_rsa_key
PidFile $dir/sshd.pid
PasswordAuthentication yes
# a wrong password is given up on after three tries (about 3 s each) rather than six
MaxAuthTries 3
KbdInteractiveAuthentication no
PubkeyAuthentication yes
UsePAM yes
PermitRootLogin no
KexAlgorithms +diffie-hellman-group14-sha1
HostKeyAlgorithms +ssh-rsa
PubkeyAcceptedAlgorithms +ssh-rsa
CFG
/usr/sbin/sshd -f "$dir/sshd_config" -E "$dir/sshd.log"

# telnetd, started by socat for each connection as inetd would
socat TCP-LISTEN:$telnet_port,bind=127.0.0.1,reuseaddr,fork EXEC:/usr/sbin/telnetd,nofork > "$dir/telnet.log" 2>&1 &
echo $! > "$dir/telnet.pid"

# a desktop on Xvfb served by x11vnc with a VNC password
Xvfb :$display -screen 0 800x600x24 -nolisten tcp > "$dir/xvfb.log" 2>&1 &
echo $! > "$dir/xvfb.pid"
for i in $(seq 1 50); do [ -e /tmp/.X11-unix/X$display ] && break; sleep 0.1; done
x11vnc -storepasswd garnelia "$dir/vncpasswd" > /dev/null 2>&1
x11vnc -display :$display -rfbport $vnc_port -localhost -rfbauth "$dir/vncpasswd" -forever -shared -noxdamage -quiet > "$dir/x11vnc.log" 2>&1 &
echo $! > "$dir/x11vnc.pid"
x11vnc -display :$display -rfbport $open_vnc_port -localhost -nopw -forever -shared -noxdamage -quiet > "$dir/x11vnc-open.log" 2>&1 &
echo $! > "$dir/x11vnc-open.pid"

# RDP: xrdp hands the log-in to its sesman, which checks it with PAM (the test user's password) and starts an Xorg
# session (xorgxrdp) for it. The session's only client, a white window on the black desktop, logs the keys and clicks
# that reach it to $dir/rdp-events.log. The app asks for standard RDP security, whose encrypted PDUs Debian's FreeRDP 2
# and xrdp 0.9 checksum differently at every level but FIPS. xrdp finds sesman on /etc/xrdp/sesman.ini's port.
install -d -m 3777 /run/xrdp/sockdir
: > "$dir/rdp-events.log" && : > "$dir/rdp-session.pid" && chown "$user" "$dir/rdp-events.log" "$dir/rdp-session.pid"
printf '#!/bin/sh\necho $$ > %s/rdp-session.pid\nexec stdbuf -oL xev -geometry 700x500+0+0 -event keyboard -event button >> %s/rdp-events.log\n' "$dir" "$dir" > "$dir/rdp-session.sh"
chmod 755 "$dir/rdp-session.sh"
cat > "$dir/sesman.ini" <<CFG
[Globals]
ListenAddress=127.0.0.1
ListenPort=$(sed -n 's/^ListenPort=//p' /etc/xrdp/sesman.ini)
EnableUserWindowManager=false
DefaultWindowManager=$dir/rdp-session.sh
[Security]
AllowRootLogin=false
[Sessions]
X11DisplayOffset=10
MaxSessions=8
KillDisconnected=false
[Logging]
LogFile=$dir/xrdp-sesman.log
EnableSyslog=false
[Xorg]
param=/usr/lib/xorg/Xorg
param=-config
param=xrdp/xorg.conf
param=-noreset
param=-nolisten
param=tcp
CFG
cat > "$dir/xrdp.ini" <<CFG
[Globals]
port=tcp://.:$rdp_port
crypt_level=fips
require_credentials=true
hidelogwindow=true
autorun=Xorg
[Logging]
LogFile=$dir/xrdp.log
EnableSyslog=false
[Xorg]
name=Xorg
lib=libxup.so
username=ask
password=ask
ip=127.0.0.1
port=-1
code=20
CFG
xrdp-sesman -n -c "$dir/sesman.ini" > /dev/null 2>&1 &
echo $! > "$dir/xrdp-sesman.pid"
xrdp -n -c "$dir/xrdp.ini" > /dev/null 2>&1 &
echo $! > "$dir/xrdp.pid"

for i in $(seq 1 100); do (: > /dev/tcp/127.0.0.1/$vnc_port) 2>/dev/null && break; sleep 0.1; done
for i in $(seq 1 100); do (: > /dev/tcp/127.0.0.1/$rdp_port) 2>/dev/null && break; sleep 0.1; done
for i in $(seq 1 100); do (: > /dev/tcp/127.0.0.1/$open_vnc_port) 2>/dev/null && break; sleep 0.1; done
for i in $(seq 1 50); do (: > /dev/tcp/127.0.0.1/$ssh_port) 2>/dev/null && break; sleep 0.1; done
echo "vm servers up: ssh $ssh_port telnet $telnet_port vnc $vnc_port (and $open_vnc_port with no password) rdp $rdp_port"
