#!/usr/bin/env bash
# Builds List Manager and starts it in MicroEmulator's window, with the stand-ins of stubs/:
# the licence-server stand-in in the background (the emulator's HTTP goes to it as a proxy)
# and the archive-suite stand-in run once first, in the same record store folder.
# Record stores, the emulator's settings and the file system root (root1/) stay in target/run.
set -eu
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
run=$PWD/target/run
mkdir -p "$run/.microemulator" "$run/fs/root1"
cat > "$run/.microemulator/config2.xml" <<EOF
<config><extensions><extension><className>org.microemu.cldc.file.FileSystem</className>
<properties><property name="fsRoot" value="$run/fs"/></properties></extension></extensions></config>
EOF
(cd target && jar xf listmanager.jar META-INF/MANIFEST.MF) # the app properties, as a JAD
cp="target/listmanager.jar:target/test-classes:$(cat target/cp.txt)"
emu=(java -Duser.home="$run" -cp "$cp")

java -cp "$cp" standin.LicenceServer 0 > target/licence-server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
until port=$(grep -so 'port [0-9]*' target/licence-server.log | cut -c6-); [ -n "$port" ]; do kill -0 $server; sleep 0.2; done

"${emu[@]}" org.microemu.app.Headless --rms file --propertiesjad target/META-INF/MANIFEST.MF --quit standin.ArchiveSuite
"${emu[@]}" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" org.microemu.app.Main --rms file \
  --impl org.microemu.cldc.file.FileSystem --propertiesjad target/META-INF/MANIFEST.MF \
  --appclasspath target/listmanager.jar app.ListManager
