#!/bin/sh
# Starts the tests' stand-in for the news and weather servers (server.py), idempotently: a network
# namespace "silentstub" joined to this host by a veth pair, the server on 198.18.7.2:443 inside it
# (an address OnlineData accepts), a self-signed certificate for it, and in /run/silent-stub the
# truststore and hosts file that pom.xml's surefire argLine hands to the test JVM. Needs root.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
S=/run/silent-stub NS=silentstub IP=198.18.7.2 NEW=0
mkdir -p $S
if [ ! -s $S/stub.pem ] || [ ! -s $S/truststore.p12 ]; then
  rm -f $S/truststore.p12
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=silent-stub -keyout $S/stub.key -out $S/stub.pem \
    -addext "subjectAltName=DNS:api.met.no,DNS:news.stub.test,IP:$IP" 2>/dev/null
  CACERTS=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts
  keytool -importkeystore -noprompt -srckeystore "$CACERTS" -srcstorepass changeit -destkeystore $S/truststore.p12 -deststorepass changeit -deststoretype PKCS12 >/dev/null 2>&1 || true
  keytool -importcert -noprompt -alias silent-stub -file $S/stub.pem -keystore $S/truststore.p12 -storepass changeit -storetype PKCS12 >/dev/null 2>&1
  NEW=1
fi
printf '%s api.met.no news.stub.test\n127.0.0.1 localhost %s\n::1 localhost\n' $IP "$(hostname)" > $S/hosts
ip netns list | grep -qw $NS || ip netns add $NS
if ! ip link show ${NS}0 >/dev/null 2>&1; then
  ip link add ${NS}0 type veth peer name ${NS}1
  ip link set ${NS}1 netns $NS
  ip addr add 198.18.7.1/30 dev ${NS}0
  ip link set ${NS}0 up
  ip netns exec $NS ip addr add $IP/30 dev ${NS}1
  ip netns exec $NS ip link set ${NS}1 up
  ip netns exec $NS ip link set lo up
fi
# The namespace runs only the server: one from another checkout or with an older certificate is replaced.
PIDS=$(ip netns pids $NS | paste -sd, -)
if [ -n "$PIDS" ] && { [ $NEW = 1 ] || ! ps -o args= -p "$PIDS" | grep -qF " $HERE/server.py "; }; then
  kill $(echo $PIDS | tr , ' '); sleep 1; PIDS=
fi
[ -n "$PIDS" ] || ip netns exec $NS python3 "$HERE/server.py" $IP 443 $S/stub.pem $S/stub.key "$HERE/news" >$S/log 2>&1 &
for i in 1 2 3 4 5 6 7 8 9 10; do
  python3 -c "import socket; socket.create_connection(('$IP', 443), 1).close()" 2>/dev/null && exit 0
  sleep 0.5
done
echo "stub server did not start; see $S/log" >&2
exit 1
