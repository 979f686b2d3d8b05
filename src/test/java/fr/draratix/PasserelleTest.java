/*
 * Tests the bridge's calls one area at a time on an app started by Page: phone and screen
 * settings, files, UDP, TCP, closing when the activity is destroyed, and the byte-list
 * conversions. Calls that report results asynchronously are checked through the events Page reads
 * from the page's script. Socket tests wait on the kernel's UDP tables or on loopback sockets
 * opened here.
 */
package fr.draratix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasserelleTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own started activity and
     * bridge.
     */
    private final Page page = new Page();
    private final Passerelle atelier = page.atelier;

    @Test
    public void telephoneEtEcran() throws Exception {
        Atelier act = page.act;
        atelier.vibrer(300);
        // Robolectric's Vibrator shadow records the duration of the last vibration.
        assertEquals(300, shadowOf((Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE))
                .getMilliseconds());
        atelier.message("Bonjour");
        assertEquals("Bonjour", ShadowToast.getTextOfLatestToast());

        int garde = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        atelier.garderEcranAllume(true);
        // Masking with the flag checks only that bit, so other window flags do not matter.
        assertEquals(garde, act.getWindow().getAttributes().flags & garde);
        atelier.garderEcranAllume(false);
        assertEquals(0, act.getWindow().getAttributes().flags & garde);

        atelier.orientation("portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, act.getRequestedOrientation());
        atelier.orientation("paysage");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, act.getRequestedOrientation());
        // Orientation names are matched case-sensitively: "Portrait" is not known and resets the
        // orientation to unspecified.
        atelier.orientation("Portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, act.getRequestedOrientation());

        View decor = act.getWindow().getDecorView();
        atelier.pleinEcran(true);
        // Full screen must set exactly these six flags, and turning it off clears them all back to
        // 0.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE,
                decor.getSystemUiVisibility());
        atelier.pleinEcran(false);
        assertEquals(0, decor.getSystemUiVisibility());

        atelier.partager("a b");
        // Sharing wraps an ACTION_SEND intent in a chooser, so the send intent is read from the
        // chooser's EXTRA_INTENT.
        Intent choix = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, choix.getAction());
        Intent envoi = choix.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envoi.getAction());
        assertEquals("text/plain", envoi.getType());
        assertEquals("a b", envoi.getStringExtra(Intent.EXTRA_TEXT));

        atelier.ouvrirLien("https://example.org/x");
        Intent vue = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vue.getAction());
        assertEquals("https://example.org/x", vue.getDataString());

        JSONObject infos = new JSONObject(atelier.infos());
        // Only the value types are checked, not the values.
        assertTrue(infos.get("fabricant") instanceof String);
        assertTrue(infos.get("modele") instanceof String);
        assertTrue(infos.get("android") instanceof String);
        assertTrue(infos.get("sdk") instanceof Integer);
    }

    @Test
    public void fichiers() throws Exception {
        // Accented text must come back unchanged, so writing and reading have to use the same
        // character encoding.
        assertTrue(atelier.ecrireFichier("un.txt", "été à Noël"));
        assertTrue(atelier.ecrireFichier("deux.txt", "b"));
        assertEquals("été à Noël", atelier.lireFichier("un.txt"));
        assertEquals("b", atelier.lireFichier("deux.txt"));
        JSONArray noms = new JSONArray(atelier.listerFichiers());
        assertEquals(2, noms.length());
        // The listing order is not relied on; only the presence of both names is checked.
        assertTrue(Arrays.asList(noms.getString(0), noms.getString(1)).containsAll(
                Arrays.asList("un.txt", "deux.txt")));
        assertTrue(atelier.supprimerFichier("deux.txt"));
        // Deleting a file that no longer exists returns false, and reading it returns null.
        assertFalse(atelier.supprimerFichier("deux.txt"));
        assertNull(atelier.lireFichier("deux.txt"));
        assertTrue(atelier.ecrireFichier("notes/a.txt", "a"));
        // The folder part of "notes/a.txt" does not create a subfolder: the file lands as a.txt
        // directly in dossierFichiers.
        assertTrue(new File(atelier.dossierFichiers(), "a.txt").isFile());
    }

    @Test
    public void udp() throws Exception {
        int port = portLibre();
        atelier.udpEcouter(port);
        // Listening binds on its own thread, so the test waits until the port shows as taken
        // before sending.
        attendrePort(port, true);
        // An empty string means the datagram was sent; any other string carries the error.
        assertEquals("", atelier.udpEnvoyer("127.0.0.1", port, "[1,2,255]"));
        // 255 travels as byte -1 and is reported unsigned again, with the sender's address under
        // "de".
        assertEquals("{\"de\":\"127.0.0.1\",\"octets\":[1,2,255]}", page.evenement("udp"));
        // A malformed list such as "[1,,2]" comes back as an error string rather than as an
        // exception.
        assertNotEquals("", atelier.udpEnvoyer("127.0.0.1", port, "[1,,2]"));
        atelier.udpArreter();
        // Stopping must release the port, which is again checked in the kernel table.
        attendrePort(port, false);
    }

    @Test
    public void udpPortOccupe() throws Exception {
        // Port 0 binds a free port chosen by the system, and that port stays occupied during the
        // bridge's attempt.
        DatagramSocket pris = new DatagramSocket(0);
        atelier.udpEcouter(pris.getLocalPort());
        // A failed bind is reported on "udp-etat" as an object that starts with an erreur key.
        assertTrue(page.evenement("udp-etat").startsWith("{\"erreur\":"));
        pris.close();
    }

    @Test
    public void tcp() throws Exception {
        // A loopback server with a backlog of 1 plays the peer.
        ServerSocket pair = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Sending before any connection exists returns this message instead of failing.
        assertEquals("Pas de connexion", atelier.tcpEnvoyer("[1]"));
        atelier.tcpConnecter("127.0.0.1", pair.getLocalPort());
        assertEquals("{\"connecte\":true}", page.evenement("tcp-etat"));
        // The connection has already completed by this point, so accept returns it from the
        // backlog.
        Socket s = pair.accept();
        assertEquals("", atelier.tcpEnvoyer("[65,66]"));
        InputStream e = s.getInputStream();
        // Bytes 65 and 66 arrive as the characters A and B.
        assertEquals('A', e.read());
        assertEquals('B', e.read());
        s.getOutputStream().write(new byte[]{1, 2});
        assertEquals("{\"octets\":[1,2]}", page.evenement("tcp"));
        s.close();
        // The peer closing its end is reported as connecte false.
        assertEquals("{\"connecte\":false}", page.evenement("tcp-etat"));

        pair.close();
        atelier.tcpConnecter("127.0.0.1", pair.getLocalPort());
        // With the server closed the connection is refused, which is reported with connecte false
        // and an erreur field.
        JSONObject refus = new JSONObject(page.evenement("tcp-etat"));
        assertFalse(refus.getBoolean("connecte"));
        assertTrue(refus.has("erreur"));

        // une tentative encore en cours est abandonnée par la suivante : tcpFermer ferme tout
        pair = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // The backlog of 5 leaves room for both attempts to complete their connection.
        atelier.tcpConnecter("127.0.0.1", pair.getLocalPort());
        atelier.tcpConnecter("127.0.0.1", pair.getLocalPort());
        // Skips events until a connected one arrives; evenement fails the test after 5 s if none
        // comes.
        while (!"{\"connecte\":true}".equals(page.evenement("tcp-etat"))) { }
        atelier.tcpFermer();
        // Each connection still queued is accepted and must show end of stream within 2 s; the
        // loop ends when accept times out after 1 s with none left.
        pair.setSoTimeout(1000);
        try {
            for (;;) {
                Socket c = pair.accept();
                c.setSoTimeout(2000);
                try {
                    // -1 means the bridge's side was closed; a read timeout means that socket is
                    // still open.
                    assertEquals(-1, c.getInputStream().read());
                } catch (SocketTimeoutException ouverte) {
                    fail("Une connexion TCP reste ouverte");
                }
            }
        } catch (SocketTimeoutException fini) { }
        pair.close();
    }

    @Test
    public void fermerLActiviteFermeTout() throws Exception {
        int port = portLibre();
        atelier.udpEcouter(port);
        attendrePort(port, true);
        ServerSocket pair = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        atelier.tcpConnecter("127.0.0.1", pair.getLocalPort());
        page.evenement("tcp-etat");
        Socket s = pair.accept();
        // Destroying the activity runs Atelier.onDestroy, which calls toutFermer on the bridge.
        page.controleur.destroy();
        // That single call must release both the UDP port and the TCP connection.
        attendrePort(port, false);
        s.setSoTimeout(5000);
        // The peer reads end of stream within 5 s once the bridge's socket is closed.
        assertEquals(-1, s.getInputStream().read());
        pair.close();
    }

    @Test
    public void reglesDesOctets() {
        // octets parses a list of numbers into bytes, so 255 becomes byte -1.
        byte[] b = Passerelle.octets("[0,255,7]");
        assertArrayEquals(new byte[]{0, -1, 7}, b);
        // jsonOctets writes the bytes back as unsigned numbers, between a start index and an end
        // index.
        assertEquals("[0,255,7]", Passerelle.jsonOctets(b, 0, b.length));
        // The third argument is an exclusive end, not a length: (1, 2) keeps only index 1 and
        // gives [255], whereas as a length it would give [255,7].
        assertEquals("[255]", Passerelle.jsonOctets(b, 1, 2));
        assertEquals(0, Passerelle.octets("[]").length);
        // Spaces around the brackets are ignored, and null also gives an empty array.
        assertEquals(0, Passerelle.octets(" [ ] ").length);
        assertEquals(0, Passerelle.octets(null).length);
        // Brackets are optional: "1, 2" parses as two bytes.
        assertArrayEquals(new byte[]{1, 2}, Passerelle.octets("1, 2"));
        try {
            // A non-numeric item throws NumberFormatException instead of being skipped.
            Passerelle.octets("[1,x]");
            fail();
        } catch (NumberFormatException attendu) { }
    }

    /**
     * Binding port 0 lets the system choose a free port, which is closed again so that the bridge
     * can bind it.
     */
    private static int portLibre() throws Exception {
        DatagramSocket s = new DatagramSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /**
     * L'écoute se lie et se ferme sur son propre fil : attendre que le port soit pris, ou libre.
     * Lu dans les tables UDP du noyau, car un essai de liaison prendrait le port à l'écoute.
     */
    private static void attendrePort(int port, boolean pris) throws Exception {
        // The kernel tables list a local address as a hex IP, a colon and the port as 4 uppercase
        // hex digits; port 5000, for example, gives ":1388".
        String local = String.format(":%04X", port);
        // 500 tries 10 ms apart make a wait of about 5 s at most.
        for (int i = 0; i < 500; i++) {
            boolean lie = false;
            // udp6 covers sockets bound over IPv6, and a table that does not exist is skipped.
            for (String table : new String[]{"/proc/net/udp", "/proc/net/udp6"}) {
                File f = new File(table);
                // Field 1 of each row is the local address; the header row's field never ends in a
                // colon followed by a hex port.
                if (f.exists()) for (String l : Files.readAllLines(f.toPath(), UTF_8))
                    lie |= l.trim().split("\\s+")[1].endsWith(local);
            }
            // Returns as soon as the port's state matches the state awaited.
            if (lie == pris) return;
            Thread.sleep(10);
        }
        fail("Port " + port + (pris ? " jamais pris" : " jamais rendu"));
    }
}
