#!/bin/sh
# Builds the engine stand-in into $1: libCPPEngine.so from cppengine.c, and an empty library under the
# name of each third-party library that TBLib loads before it. $2 is the JDK holding jni.h.
set -e
out=$1; jdk=$2; here=$(dirname "$0")
mkdir -p "$out"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" "$here/cppengine.c" -o "$out/libCPPEngine.so"
for name in LocalZlib LocalFreeType LocalJpg LocalLua LocalP7zip LocalPng LocalPugiXml LocalPixman \
		LocalCairo LocalSonivox LocalMathomatic LocalTCC LocalPdfium LocalYacas; do
	gcc -shared -fPIC -x c /dev/null -o "$out/lib$name.so"
done
