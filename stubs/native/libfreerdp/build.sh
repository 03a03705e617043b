#!/usr/bin/env bash
# Builds libfreerdp-jni.so (the JNI bridge of freerdp.c onto Debian's libfreerdp 2) into the folder given as $1.
# Needs gcc, freerdp2-dev and a JDK's headers.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=${1:?output folder}
mkdir -p "$out"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" "$here/freerdp.c" -o "$out/libfreerdp-jni.so" \
  $(pkg-config --cflags --libs freerdp2 freerdp-client2 winpr2) -lpthread
