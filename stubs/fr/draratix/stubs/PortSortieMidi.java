/*
 * Stand-in sous Robolectric : ombre du port de sortie d'un InstrumentMidi. Les récepteurs que
 * l'appli y branche reçoivent ce que l'instrument joue, sans fil de lecture ni descripteur.
 */
package fr.draratix.stubs;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.IBinder;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MidiOutputPort.class)
public class PortSortieMidi {

    private InstrumentMidi instrument;
    private final List<MidiReceiver> recepteurs = new ArrayList<MidiReceiver>();

    @Implementation
    protected void __constructor__(IMidiDeviceServer serveur, IBinder jeton, FileDescriptor fd, int numero) {
        instrument = (InstrumentMidi) serveur;
    }

    @Implementation
    protected void onConnect(MidiReceiver recepteur) {
        recepteurs.add(recepteur);
        instrument.recepteurs.add(recepteur);
    }

    @Implementation
    protected void close() {
        if (instrument == null) return;
        instrument.recepteurs.removeAll(recepteurs);
        instrument.ouverts--;
        instrument = null;
    }
}
