#!/usr/bin/env bash
# Start command: builds the MIDlet, starts the certificate-server stand-in (stubs/CertServer.java)
# on the loopback, and opens the MIDlet suite in MicroEmulator's window: stubs/trial.jad names
# target/PuyoDXTrial.jar and the application properties; stubs/device240 is the 240 x 240 device.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
emulator="$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
port=$(sed -n 's#^AGES-MNT-URL: http://127\.0\.0\.1:\([0-9]*\)/.*#\1#p' stubs/trial.jad)
java -cp target/test-classes CertServer "$port" &
trap 'kill $!' EXIT
java -Djavax.sound.midi.Receiver=SilentMidiDeviceProvider -Djavax.sound.midi.Synthesizer=SilentMidiDeviceProvider \
    -cp "target/test-classes:$emulator" org.microemu.app.Main \
    --device device240/device.xml stubs/trial.jad
