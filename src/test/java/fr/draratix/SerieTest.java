/*
 * Tests the bridge's USB serial calls against CarteUsb cards, whose transmit line is looped back
 * to their receive line. It covers which cards are recognised, the setup control requests each
 * chip gets when opened, sending with echo, errors, and the permission request. Opening results
 * come as "serie-etat" events and received bytes as "serie" events, both read through Page.
 */
package fr.draratix;

import static android.hardware.usb.UsbConstants.USB_CLASS_CDC_DATA;
import static android.hardware.usb.UsbConstants.USB_CLASS_COMM;
import static android.hardware.usb.UsbConstants.USB_CLASS_VENDOR_SPEC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import fr.draratix.stubs.CarteUsb;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerieTest {

    private final Page page = new Page();
    private final Passerelle atelier = page.atelier;

    /**
     * Destroying the activity after each test runs toutFermer, so no open card or reading thread
     * carries over into the next test.
     */
    @After
    public void fermer() {
        page.controleur.destroy();
    }

    private UsbDevice brancher(int fabricant, int produit, String nom, int... classes) {
        // Permission is already granted here; demandeLaPermission plugs in its card without it.
        return CarteUsb.brancher(page.act, fabricant, produit, nom, true, classes);
    }

    private void brancherLesQuatre() {
        // One card for each chip type the listing recognises, each identified by its vendor and
        // product ids.
        brancher(0x10C4, 0xEA60, "CP2102", USB_CLASS_VENDOR_SPEC);
        brancher(0x1A86, 0x7523, "CH340", USB_CLASS_VENDOR_SPEC);
        brancher(0x0403, 0x6001, "FT232R", USB_CLASS_VENDOR_SPEC);
        // l'interface COMM en second : son id (1) n'est pas celui par défaut
        brancher(0x2341, 0x0043, "Uno", USB_CLASS_CDC_DATA, USB_CLASS_COMM);
    }

    /** Ouvre la carte de cette puce (numéro pris dans serieLister) à la vitesse donnée. */
    private String ouvrir(String puce, int vitesse) throws Exception {
        // Cleared first so that the requests checked afterwards come from this opening only.
        CarteUsb.controles.clear();
        JSONArray cartes = new JSONArray(atelier.serieLister());
        // The card is found by chip name, since the test does not rely on listing order.
        for (int i = 0; i < cartes.length(); i++)
            if (puce.equals(cartes.getJSONObject(i).getString("puce")))
                atelier.serieOuvrir(cartes.getJSONObject(i).getInt("numero"), vitesse);
        // Waits for the opening result, which is reported asynchronously.
        return page.evenement("serie-etat");
    }

    @Test
    public void listeLesCartesReconnues() throws Exception {
        brancherLesQuatre();
        // This card's vendor and product ids match no known chip, so five cards are plugged but
        // only four are listed.
        brancher(0x1234, 0x0001, "Souris", USB_CLASS_VENDOR_SPEC);
        JSONArray cartes = new JSONArray(atelier.serieLister());
        assertEquals(4, cartes.length());
        String[] puces = new String[4];
        for (int i = 0; i < 4; i++) {
            JSONObject c = cartes.getJSONObject(i);
            // Numbers follow the listing positions, starting from 0.
            assertEquals(i, c.getInt("numero"));
            puces[i] = c.getString("puce");
            if (puces[i].equals("ch34x")) {
                assertEquals("CH340", c.getString("nom"));
                assertEquals(0x1A86, c.getInt("fabricant"));
                assertEquals(0x7523, c.getInt("produit"));
            }
        }
        // Sorted so that the check does not depend on listing order.
        Arrays.sort(puces);
        assertEquals("[cdc, ch34x, cp210x, ftdi]", Arrays.toString(puces));
    }

    @Test
    public void ouvreChaquePuceA9600Bauds() throws Exception {
        brancherLesQuatre();
        assertEquals("{\"ouvert\":true,\"puce\":\"ftdi\"}", ouvrir("ftdi", 9600));
        // Each chip must receive its own setup request, recorded as type, request, value, index
        // and data in hex and compared exactly as written.
        assertTrue(CarteUsb.controles.contains("40 03 4138 0000"));
        assertEquals("{\"ouvert\":true,\"puce\":\"ch34x\"}", ouvrir("ch34x", 9600));
        assertTrue(CarteUsb.controles.contains("40 9a 1312 b282"));
        assertTrue(CarteUsb.controles.contains("40 9a 0f2c 000c"));
        assertEquals("{\"ouvert\":true,\"puce\":\"cp210x\"}", ouvrir("cp210x", 9600));
        assertTrue(CarteUsb.controles.contains("41 1e 0000 0000 80250000"));
        assertEquals("{\"ouvert\":true,\"puce\":\"cdc\"}", ouvrir("cdc", 9600));
        // The index field here reads 0001, the id of the Uno's COMM interface.
        assertTrue(CarteUsb.controles.contains("21 20 0000 0001 80250000000008"));
    }

    @Test
    public void envoieEtRecoit() throws Exception {
        brancherLesQuatre();
        // The card echoes what is sent, so the same bytes come back on "serie".
        ouvrir("ch34x", 9600);
        assertEquals("", atelier.serieEnvoyer("[104,105]"));
        assertEquals("{\"octets\":[104,105]}", page.evenement("serie"));

        ouvrir("ftdi", 9600);
        StringBuilder cent30 = new StringBuilder("[");
        // 130 bytes exceed one 64-byte packet, and on an FTDI card each IN packet starts with 2
        // status bytes. The data therefore arrive as 62, 62 and 6 bytes with status bytes in
        // between, and the event must carry the 130 bytes without them.
        for (int i = 0; i < 130; i++) cent30.append(i > 0 ? "," : "").append(i);
        String envoi = cent30.append(']').toString();
        assertEquals("", atelier.serieEnvoyer(envoi));
        assertEquals("{\"octets\":" + envoi + "}", page.evenement("serie"));

        atelier.serieFermer();
        // After closing, no thread may still be running SerieUsb code, so the reading thread has
        // ended.
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                assertNotEquals(SerieUsb.class.getName(), e.getClassName());
        // Once the card is closed, sending is refused just as when no card was ever opened.
        assertEquals("Carte non ouverte", atelier.serieEnvoyer("[1]"));
    }

    @Test
    public void erreurs() throws Exception {
        assertEquals("Carte non ouverte", atelier.serieEnvoyer("[1]"));
        // With nothing plugged, any numero gives this error.
        atelier.serieOuvrir(7, 9600);
        assertEquals("{\"ouvert\":false,\"erreur\":\"Aucune carte USB série branchée\"}",
                page.evenement("serie-etat"));
        brancherLesQuatre();
        // A rate of 10 baud is refused for the CH340 and reported instead of opening the card.
        assertEquals("{\"ouvert\":false,\"erreur\":\"Vitesse non prise en charge\"}", ouvrir("ch34x", 10));
    }

    @Test
    public void demandeLaPermission() throws Exception {
        UsbManager um = (UsbManager) page.act.getSystemService(Context.USB_SERVICE);
        // Plugged without permission, so opening has to ask for it first.
        UsbDevice d = CarteUsb.brancher(page.act, 0x1A86, 0x7523, "CH340", false, USB_CLASS_VENDOR_SPEC);
        // Plays the system's answer to the permission request, addressed to this app only.
        Intent reponse = new Intent("fr.draratix.PERMISSION_USB").setPackage("fr.draratix");

        atelier.serieOuvrir(0, 9600);
        page.act.sendBroadcast(reponse);
        // The answer intent carries only an action and a package; with no permission granted, the
        // outcome is a refusal.
        assertEquals("{\"ouvert\":false,\"erreur\":\"Accès à la carte refusé\"}", page.evenement("serie-etat"));

        atelier.serieOuvrir(0, 9600);
        // The same answer now leads to an opened card, so the result follows the permission held
        // when the answer arrives.
        um.grantPermission(d);
        page.act.sendBroadcast(reponse);
        assertEquals("{\"ouvert\":true,\"puce\":\"ch34x\"}", page.evenement("serie-etat"));
    }
}
