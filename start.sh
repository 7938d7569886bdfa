#!/bin/sh
# Starts the stand-in servers (stubs/server), then AudibleAir in MicroEmulator's phone window on $DISPLAY.
# Run as root from the project folder: the stand-in listens on ports 80 and 443.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=provided
CP="$(cat target/classpath.txt):target/classes"

# self-signed certificate for the *.example names, trusted by the phone's JVM
S=target/standin
if [ ! -f $S/trust.p12 ]; then
  mkdir -p $S
  keytool -genkeypair -keystore $S/server.p12 -storetype PKCS12 -storepass standin -alias standin \
    -keyalg RSA -keysize 2048 -validity 365 -dname "CN=soap.service.example" \
    -ext "SAN=dns:soap.service.example,dns:www.bookservice.example,dns:download.service.example,dns:cdl.bookwave.example"
  keytool -exportcert -keystore $S/server.p12 -storepass standin -alias standin -file $S/server.cer
  keytool -importcert -noprompt -keystore $S/trust.p12 -storetype PKCS12 -storepass standin -alias standin -file $S/server.cer
fi
java -cp "$CP" server.StandInServer $S/server.p12 standin &
SERVER=$!
trap 'kill $SERVER' EXIT

# the phone's memory card: JSR-75 roots are the folders under run/.microemulator/filesystem
mkdir -p "run/.microemulator/filesystem/c:/music"
java -Duser.home="$PWD/run" -Dfileconn.dir.music=file:///c:/music/ \
  -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=$S/trust.p12 -Djavax.net.ssl.trustStorePassword=standin -Djavax.net.ssl.trustStoreType=PKCS12 \
  -Djavax.sound.sampled.Clip=sound.Speaker \
  -cp "$CP" org.microemu.app.Main --usesystemclassloader --propertiesjad Audible.jad \
  --impl org.microemu.cldc.file.FileSystem com.renvovia.Audible
