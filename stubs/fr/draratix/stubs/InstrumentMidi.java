/*
 * Stand-in d'un instrument MIDI sous Robolectric, qui n'a ni service "midi" ni appareil.
 * brancher() publie un service "midi" qui liste les instruments branchés et les ouvre ; chaque
 * instrument est le serveur de l'appareil que MidiManager.openDevice rend, et renvoie sur son port
 * de sortie ce qu'il reçoit sur son port d'entrée (un câble MIDI thru). PortEntreeMidi et
 * PortSortieMidi sont les ombres de ses ports.
 */
package fr.draratix.stubs;

import android.content.Context;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

public class InstrumentMidi extends IMidiDeviceServer.Default {

    private static final List<InstrumentMidi> branches = new ArrayList<InstrumentMidi>();
    /** L'application du test en cours : Robolectric en crée une neuve pour chaque test. */
    private static Context application;

    private final MidiDeviceInfo info;
    private final IBinder jeton = new Binder();
    /** Les récepteurs branchés sur ses ports de sortie. */
    final List<MidiReceiver> recepteurs = new CopyOnWriteArrayList<MidiReceiver>();
    /** Combien de ses ports, et de ses ouvertures d'appareil, sont ouverts. */
    public int ouverts;

    private InstrumentMidi(MidiDeviceInfo info) {
        this.info = info;
    }

    /** Branche un instrument (nom null : sans nom) avec ses nombres de ports d'entrée et de sortie. */
    public static InstrumentMidi brancher(String nom, int entrees, int sorties) {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            branches.clear();
        }
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, new Service());
        Bundle proprietes = new Bundle();
        proprietes.putString(MidiDeviceInfo.PROPERTY_NAME, nom);
        InstrumentMidi i = new InstrumentMidi(new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB,
                branches.size() + 1, entrees, sorties, new String[entrees], new String[sorties],
                proprietes, false, MidiDeviceInfo.PROTOCOL_UNKNOWN));
        branches.add(i);
        return i;
    }

    /** Le service "midi" du système. */
    public static class Service extends IMidiManager.Default {
        @Override
        public MidiDeviceInfo[] getDevices() {
            MidiDeviceInfo[] r = new MidiDeviceInfo[branches.size()];
            for (int i = 0; i < r.length; i++) r[i] = branches.get(i).info;
            return r;
        }

        @Override
        public void openDevice(IBinder client, MidiDeviceInfo info, IMidiDeviceOpenCallback rappel)
                throws RemoteException {
            for (InstrumentMidi i : branches) if (i.info.equals(info)) {
                i.ouverts++;
                rappel.onDeviceOpened(i, i.jeton);
            }
        }

        @Override
        public void closeDevice(IBinder client, IBinder appareil) {
            for (InstrumentMidi i : branches) if (i.jeton == appareil) i.ouverts--;
        }
    }

    @Override
    public FileDescriptor openInputPort(IBinder jeton, int numero) {
        return ouvrirPort(numero, info.getInputPortCount());
    }

    @Override
    public FileDescriptor openOutputPort(IBinder jeton, int numero) {
        return ouvrirPort(numero, info.getOutputPortCount());
    }

    private FileDescriptor ouvrirPort(int numero, int nombre) {
        if (numero < 0 || numero >= nombre) return null;
        ouverts++;
        // Les ombres des ports ne lisent ni n'écrivent ce descripteur.
        return new FileDescriptor();
    }

    /** Le câble thru : ce qui entre ressort vers chaque récepteur des ports de sortie. */
    void jouer(byte[] message, int debut, int n, long date) throws IOException {
        for (MidiReceiver r : recepteurs) r.send(message, debut, n, date);
    }
}
