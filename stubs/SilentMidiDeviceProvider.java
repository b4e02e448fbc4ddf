// Stand-in for the phone's sound device. These machines have no sound output, so Java Sound's own
// synthesizer opens no line and MicroEmulator's MIDI players fail. This provider offers one MIDI
// device, a synthesizer that plays nothing: its receivers take the MIDI messages and drop them.
// It is registered under META-INF/services and chosen with the system properties
// javax.sound.midi.Receiver and javax.sound.midi.Synthesizer set to SilentMidiDeviceProvider
// (MicroEmulator's MIDI player opens the default synthesizer as well as the sequencer).

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

public class SilentMidiDeviceProvider extends MidiDeviceProvider {

    private static final MidiDevice.Info INFO = new MidiDevice.Info("Silent MIDI device", "stubs",
            "drops every MIDI message", "1") {
    };

    private static final MidiDevice DEVICE = new SilentSynthesizer();

    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {INFO};
    }

    public MidiDevice getDevice(MidiDevice.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException("no such device: " + info);
        }
        return DEVICE;
    }

    static final class SilentSynthesizer implements Synthesizer {

        private final List<Receiver> receivers = new ArrayList<Receiver>();
        private boolean open;

        public Info getDeviceInfo() {
            return INFO;
        }

        /**
         * Opening never fails here, whereas a real MidiDevice.open can throw
         * MidiUnavailableException when the device cannot be had.
         */
        public synchronized void open() {
            open = true;
        }

        public synchronized void close() {
            open = false;
            receivers.clear();
        }

        public synchronized boolean isOpen() {
            return open;
        }

        public long getMicrosecondPosition() {
            return -1;
        }

        public int getMaxReceivers() {
            return -1;
        }

        public int getMaxTransmitters() {
            return 0;
        }

        public synchronized Receiver getReceiver() {
            Receiver receiver = new Receiver() {
                // Every message is dropped, where a receiver of a real synthesizer would sound it.
                public void send(MidiMessage message, long timeStamp) {
                }

                public void close() {
                    synchronized (SilentSynthesizer.this) {
                        receivers.remove(this);
                    }
                }
            };
            receivers.add(receiver);
            return receiver;
        }

        public synchronized List<Receiver> getReceivers() {
            return new ArrayList<Receiver>(receivers);
        }

        public Transmitter getTransmitter() throws MidiUnavailableException {
            throw new MidiUnavailableException("the silent device sends nothing");
        }

        public List<Transmitter> getTransmitters() {
            return new ArrayList<Transmitter>();
        }

        // A synthesizer with no voices and no instruments
        public int getMaxPolyphony() {
            return 0;
        }

        public long getLatency() {
            return 0;
        }

        /**
         * Returns no channels, where the Synthesizer contract promises an array of at least 16,
         * with null for channels not in use.
         */
        public MidiChannel[] getChannels() {
            return new MidiChannel[0];
        }

        public VoiceStatus[] getVoiceStatus() {
            return new VoiceStatus[0];
        }

        public boolean isSoundbankSupported(Soundbank soundbank) {
            return false;
        }

        public boolean loadInstrument(Instrument instrument) {
            return false;
        }

        public void unloadInstrument(Instrument instrument) {
        }

        public boolean remapInstrument(Instrument from, Instrument to) {
            return false;
        }

        public Soundbank getDefaultSoundbank() {
            return null;
        }

        public Instrument[] getAvailableInstruments() {
            return new Instrument[0];
        }

        public Instrument[] getLoadedInstruments() {
            return new Instrument[0];
        }

        public boolean loadAllInstruments(Soundbank soundbank) {
            return false;
        }

        public void unloadAllInstruments(Soundbank soundbank) {
        }

        public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) {
            return false;
        }

        public void unloadInstruments(Soundbank soundbank, Patch[] patchList) {
        }
    }
}
