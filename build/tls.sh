#!/bin/bash
# Makes the stand-in backend's TLS key pair, a trust store holding its certificate, and a hosts file
# that sends the backend's host name to this machine (the app's URLs stay as they are).
set -euo pipefail
dir=target/tls
[ -f $dir/trust.p12 ] && exit 0
mkdir -p $dir
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=core.herbindex.example \
  -ext SAN=dns:core.herbindex.example,ip:127.0.0.1 -keystore $dir/server.p12 -storetype PKCS12 -storepass "$1" -keypass "$1"
keytool -exportcert -alias backend -keystore $dir/server.p12 -storepass "$1" -file $dir/backend.crt
keytool -importcert -noprompt -alias backend -file $dir/backend.crt -keystore $dir/trust.p12 -storetype PKCS12 -storepass "$1"
echo '127.0.0.1 core.herbindex.example' > $dir/hosts
