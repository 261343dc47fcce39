#!/bin/sh
# Stand-in TLS certificate for the hosts in stubs/hosts, made at build time with the JDK's keytool:
#   stubs/server/make-cert.sh OUTDIR  ->  OUTDIR/keystore.p12 (the servers' key and certificate)
#                                         OUTDIR/truststore.p12 (that certificate alone, for clients)
# Both are PKCS12 with the password "changeit". Kept when already made.
set -eu
out=${1:?usage: make-cert.sh OUTDIR}
[ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/keystore.p12" "$out/stand-in.crt"
keytool -genkeypair -keystore "$out/keystore.p12" -storetype PKCS12 -storepass changeit \
    -alias stand-in -keyalg EC -groupname secp256r1 -validity 3650 \
    -dname "CN=api-dev.ledgerline.example, O=Raltevio stand-ins" \
    -ext "SAN=dns:api-dev.ledgerline.example,dns:platform-dev.ledgerline.example,dns:lite-api.jup.ag,dns:pay.merchant.example,dns:localhost,ip:127.0.0.1"
keytool -exportcert -keystore "$out/keystore.p12" -storepass changeit -alias stand-in -file "$out/stand-in.crt"
keytool -importcert -noprompt -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit \
    -alias stand-in -file "$out/stand-in.crt"
