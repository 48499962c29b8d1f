#!/bin/sh
# Stand-in for Amazon S3, which can't be had here: prepares and runs the s3rver fake S3 over TLS
# on 127.0.0.1:4568 in the foreground (stubs/start.sh runs it in the background).
#
# In the work folder (env STUBS_WORK, default target/stubs under the repo root; not committed) it
# makes, when missing or about to expire:
#   cert.pem, key.pem     a self-signed certificate for 127.0.0.1 (subjectAltName IP:127.0.0.1)
#   truststore.jks        a Java trust store (password "changeit"): the JDK's CA certificates plus
#                         that certificate, for -Djavax.net.ssl.trustStore=<path>
#   regions.xml           a regions file whose us-east-1 "s3" endpoint is 127.0.0.1:4568, for
#                         -Dcom.amazonaws.regions.RegionUtils.fileOverride=<path>
# and keeps s3rver's data in s3data/ (emptied at each start). The buckets are the notesBucket and
# logsBucket named in the server stand-in's seed file (stubs/server/data.json, env DATA_FILE).
set -e
here=$(cd "$(dirname "$0")" && pwd)
repo=$(cd "$here/../.." && pwd)
work=${STUBS_WORK:-$repo/target/stubs}
data=${DATA_FILE:-$repo/stubs/server/data.json}
port=${S3_PORT:-4568}
mkdir -p "$work"

if [ ! -f "$work/truststore.jks" ] || ! openssl x509 -checkend 86400 -noout -in "$work/cert.pem" >/dev/null 2>&1; then
    rm -f "$work/cert.pem" "$work/key.pem" "$work/truststore.jks"
    openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=127.0.0.1" \
        -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" \
        -keyout "$work/key.pem" -out "$work/cert.pem" 2>/dev/null
    cacerts=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts
    if [ -f "$cacerts" ]; then
        keytool -importkeystore -noprompt -srckeystore "$cacerts" -srcstorepass changeit \
            -destkeystore "$work/truststore.jks" -deststoretype JKS -deststorepass changeit >/dev/null 2>&1
    fi
    keytool -importcert -noprompt -alias fennovan-stub-s3 -file "$work/cert.pem" \
        -keystore "$work/truststore.jks" -storetype JKS -storepass changeit >/dev/null
fi

cat > "$work/regions.xml" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for Amazon S3: made by stubs/s3/start.sh. Read by the AWS SDK's RegionUtils when the
     system property com.amazonaws.regions.RegionUtils.fileOverride names this file. -->
<XmlResponse>
  <Regions>
    <Region>
      <Name>us-east-1</Name>
      <Domain>amazonaws.com</Domain>
      <Endpoint>
        <ServiceName>s3</ServiceName>
        <Http>false</Http>
        <Https>true</Https>
        <Hostname>127.0.0.1:$port</Hostname>
      </Endpoint>
    </Region>
  </Regions>
</XmlResponse>
XML

if [ ! -d "$here/node_modules/s3rver" ]; then
    (cd "$here" && npm install --no-audit --no-fund --loglevel=error)
fi
# The server stand-in starts from its seed file each time, so S3 starts empty each time too.
rm -rf "$work/s3data"
export S3_PORT=$port
exec node "$here/s3rver.js" "$work" "$data"
