#!/usr/bin/env bash
# Stand-in for the smart card and its reader (Debian packages, run as root):
# pcscd with the virtual reader vpcd, the virtual card vicc connected to it on loopback,
# and a softhsm2 token holding a self-made key and certificate, which is the PKCS#11
# library that conf/ATR.properties names for the ATR of vicc (3B951381018073FF01000B).
# Token "Dispositivo firma", user PIN 1234, key and certificate labelled "Sign";
# the certificate is also written to $CARD_CERT (DER). Run again, it only starts what is not running.
set -euo pipefail
CARD_CERT=${CARD_CERT:-/var/lib/softhsm/firma.cer}
LIB=/usr/lib/softhsm/libsofthsm2.so
TOKEN="Dispositivo firma"   # smartcard.findToken skips softhsm2's free slot (not initialised)
PIN=1234

need=0
for c in pcscd vicc softhsm2-util pkcs11-tool opensc-tool openssl; do command -v $c >/dev/null || need=1; done
if [ $need = 1 ] || [ ! -e /usr/lib/python3/dist-packages/Cryptodome ]; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -qq
	apt-get install -y -qq pcscd libpcsclite1 vsmartcard-vpcd vsmartcard-vpicc python3-pycryptodome \
		softhsm2 opensc openssl >/dev/null
fi

# Reader: pcscd loads vpcd (/etc/reader.conf.d/vpcd), which waits for a card on port 35963.
if ! opensc-tool -l 2>/dev/null | grep -q "Virtual PCD"; then
	rm -f /run/pcscd/pcscd.pid /run/pcscd/pcscd.comm
	pcscd
fi
for i in $(seq 20); do opensc-tool -l 2>/dev/null | grep -q "Virtual PCD" && break; sleep 0.5; done

# Card: Debian's python3-virtualsmartcard installs under site-packages/virtualsmartcard and
# imports Crypto, which python3-pycryptodome ships as Cryptodome.
mkdir -p /usr/local/lib/vicc-py
ln -sfn /usr/lib/python3/dist-packages/Cryptodome /usr/local/lib/vicc-py/Crypto
if ! opensc-tool -a >/dev/null 2>&1 && ! pgrep -f "^/usr/bin/python3 /usr/bin/vicc" >/dev/null; then
	PYTHONPATH=/usr/lib/python3/site-packages/virtualsmartcard:/usr/local/lib/vicc-py \
		setsid nohup /usr/bin/python3 /usr/bin/vicc -t iso7816 -H localhost >/var/log/vicc.log 2>&1 </dev/null &
fi
for i in $(seq 30); do opensc-tool -a >/dev/null 2>&1 && break; sleep 0.5; done
atr=$(opensc-tool -a 2>/dev/null | tr -d '\000') || { echo "Nessuna carta nel lettore virtuale (/var/log/vicc.log)" >&2; exit 1; }
echo "ATR: $atr"

# Token: key and self-signed certificate (nonRepudiation) made with openssl, then imported.
if ! pkcs11-tool --module $LIB -L 2>/dev/null | grep -q "token label *: $TOKEN\$"; then
	d=$(mktemp -d)
	cat >$d/req.cnf <<'EOF'
[req]
distinguished_name=dn
x509_extensions=ext
prompt=no
[dn]
C=IT
O=Prova
CN=Firmatario di prova
[ext]
keyUsage=critical,nonRepudiation
subjectKeyIdentifier=hash
EOF
	openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out $d/key.pem 2>/dev/null
	openssl req -new -x509 -config $d/req.cnf -key $d/key.pem -sha256 -days 3650 -outform DER -out $d/cert.der
	softhsm2-util --init-token --free --label "$TOKEN" --pin $PIN --so-pin 12345678 >/dev/null
	softhsm2-util --import $d/key.pem --token "$TOKEN" --label Sign --id 01 --pin $PIN >/dev/null
	pkcs11-tool --module $LIB --token-label "$TOKEN" --login --pin $PIN \
		--write-object $d/cert.der --type cert --id 01 --label Sign >/dev/null
	rm -rf $d
fi
mkdir -p "$(dirname "$CARD_CERT")"
pkcs11-tool --module $LIB --token-label "$TOKEN" --read-object --type cert --label Sign -o "$CARD_CERT" >/dev/null
echo "Token \"$TOKEN\" ($LIB), PIN $PIN, certificato in $CARD_CERT"
