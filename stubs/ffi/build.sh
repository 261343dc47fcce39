#!/bin/sh
# Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
# Builds it from the C files beside this script against Debian's libsodium:
#   stubs/ffi/build.sh OUTDIR   ->   OUTDIR/libraltevio_ffi.so
# The BIP-39 word list (bip39-english.txt) is built into the library, so nothing is read at run
# time. Load it with -Djna.library.path=OUTDIR.
set -eu
out=${1:?usage: build.sh OUTDIR}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -std=gnu11 -fvisibility=hidden \
    -DBIP39_WORDLIST="\"$here/bip39-english.txt\"" \
    -o "$out/libraltevio_ffi.so" "$here"/*.c -lsodium -lpthread
