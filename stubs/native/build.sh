#!/bin/bash
# Builds each stand-in native library stubs/native/<name>/*.c into target/native/lib<name>.so with
# the machine's gcc against the JDK's JNI headers (run by Maven in process-classes).
set -e
cd "$(dirname "$0")"
jdk=${1:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
out=../../target/native; mkdir -p $out
for d in */; do
  name=${d%/}
  ls $d*.c >/dev/null 2>&1 || continue
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o $out/lib$name.so $d*.c
done
