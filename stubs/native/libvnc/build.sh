#!/usr/bin/env bash
# Builds libvnc.so (the JNI bridge of vnc.c onto Debian's libvncclient) into the folder given as $1.
# Needs gcc, libvncserver-dev and a JDK's headers.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=${1:?output folder}
mkdir -p "$out"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" "$here/vnc.c" -o "$out/libvnc.so" \
  $(pkg-config --cflags --libs libvncclient) -lpthread
