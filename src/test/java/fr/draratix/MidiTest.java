/*
 * Drives the bridge's MIDI calls against InstrumentMidi instruments, which are published as the
 * system "midi" service: listing, opening by numero, sending a message that the instrument echoes
 * back, and closing. Opening results arrive as "midi-etat" events and echoed messages as "midi"
 * events, both read through Page.
 */
package fr.draratix;

import static org.junit.Assert.assertEquals;

import fr.draratix.stubs.InstrumentMidi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MidiTest {

    private final Page page = new Page();
    private final Passerelle atelier = page.atelier;

    @Test
    public void listeLesInstruments() {
        InstrumentMidi.brancher("Piano", 1, 1);
        // With no name given, this instrument is expected to be listed as "MIDI 1".
        InstrumentMidi.brancher(null, 0, 2);
        assertEquals("[{\"numero\":0,\"nom\":\"Piano\",\"entrees\":1,\"sorties\":1},"
                + "{\"numero\":1,\"nom\":\"MIDI 1\",\"entrees\":0,\"sorties\":2}]", atelier.midiLister());
    }

    @Test
    public void ouvreEnvoieRecoitEtFerme() throws Exception {
        InstrumentMidi piano = InstrumentMidi.brancher("Piano", 1, 1);
        atelier.midiOuvrir(0);
        assertEquals("{\"ouvert\":true,\"nom\":\"Piano\"}", page.evenement("midi-etat"));
        // 3 counts the device opening plus Piano's single input port and single output port, each
        // tallied in InstrumentMidi.ouverts.
        assertEquals(3, piano.ouverts);
        assertEquals("", atelier.midiEnvoyer("[144,60,100]"));
        assertEquals("[144,60,100]", page.evenement("midi"));
        atelier.midiFermer();
        // Back to 0: closing released both ports and the device.
        assertEquals(0, piano.ouverts);
        assertEquals("Appareil MIDI non ouvert", atelier.midiEnvoyer("[144,60,100]"));
    }

    @Test
    public void erreurs() throws Exception {
        assertEquals("Appareil MIDI non ouvert", atelier.midiEnvoyer("[144,60,100]"));
        InstrumentMidi.brancher("Pédalier", 0, 1);
        // Numero 5 is out of range while one instrument is plugged, yet the error says that no
        // instrument is plugged.
        atelier.midiOuvrir(5);
        assertEquals("{\"ouvert\":false,\"erreur\":\"Aucun appareil MIDI branché\"}", page.evenement("midi-etat"));
        atelier.midiOuvrir(0);
        assertEquals("{\"ouvert\":true,\"nom\":\"Pédalier\"}", page.evenement("midi-etat"));
        // Pédalier has no input port, so it opens but sending is refused just as when no device is
        // open.
        assertEquals("Appareil MIDI non ouvert", atelier.midiEnvoyer("[144,60,100]"));
    }
}
