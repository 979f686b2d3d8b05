/*
 * Stand-in sous Robolectric : ombre du port d'entrée d'un InstrumentMidi. Ce que l'appli y envoie
 * passe à l'instrument au lieu d'un descripteur de fichier.
 */
package fr.draratix.stubs;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiInputPort;
import android.os.IBinder;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MidiInputPort.class)
public class PortEntreeMidi {

    private InstrumentMidi instrument;

    @Implementation
    protected void __constructor__(IMidiDeviceServer serveur, IBinder jeton, FileDescriptor fd, int numero) {
        instrument = (InstrumentMidi) serveur;
    }

    @Implementation
    protected void onSend(byte[] message, int debut, int n, long date) throws IOException {
        if (instrument == null) throw new IOException("Port MIDI fermé");
        instrument.jouer(message, debut, n, date);
    }

    @Implementation
    protected void close() {
        if (instrument != null) instrument.ouverts--;
        instrument = null;
    }
}
