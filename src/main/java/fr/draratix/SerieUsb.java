/*
 * Opens a USB serial bridge, sets its line speed and streams what it receives to the Passerelle on
 * a background thread. The static puce picks the chip family from the vendor and product IDs, or
 * from a CDC data interface, and that value then steers interface selection, the control requests
 * sent by configurer and how lire unpacks incoming data. ouvrir must succeed before ecrire is
 * called, because it uses the connection and endpoints that ouvrir fills in; fermer stops the
 * reader and releases everything, also what a failed ouvrir had already taken.
 */
package fr.draratix;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Liaison série passant par un câble USB — plusieurs puces de pont :
 * FTDI, CP210x, CH34x, et les montages en classe CDC ACM.
 *
 * Reconnaissance par vendor/product ID ; la configuration du port (vitesse)
 * se fait par contrôle USB selon la puce détectée. La lecture se fait sur un
 * fil séparé.
 */
class SerieUsb {

    private final Passerelle passerelle;
    private UsbDeviceConnection connexion;
    private UsbInterface controle, donnees;
    private UsbEndpoint entree, sortie;
    /**
     * Written by ouvrir and fermer but read in a loop by the reader thread, so volatile makes the
     * stop request visible there.
     */
    private volatile boolean actif;
    private Thread lecteur;
    /**
     * Set by ouvrir and read again by configurer and lire on every block, so it must not change
     * while the port is open.
     */
    String puce; // "ftdi", "cp210x", "ch34x", "cdc"

    SerieUsb(Passerelle passerelle) {
        this.passerelle = passerelle;
    }

    /** Devine la puce de pont à partir des identifiants USB, sinon classe CDC. */
    static String puce(UsbDevice device) {
        // Vendor checks come before the CDC scan, so a listed chip is handled by its own protocol
        // even if it also exposes a CDC data interface.
        int vid = device.getVendorId(), pid = device.getProductId();
        if (vid == 0x10C4) return "cp210x";                 // Silicon Labs
        if (vid == 0x1A86 && (pid == 0x7523 || pid == 0x5523 || pid == 0x7522)) return "ch34x";
        if (vid == 0x0403) return "ftdi";                   // FTDI
        for (int i = 0; i < device.getInterfaceCount(); i++)
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
                return "cdc";
        // Null means unsupported, and ouvrir turns that into an exception before opening anything.
        return null;
    }

    void ouvrir(UsbManager manager, UsbDevice device, int vitesse) throws Exception {
        puce = puce(device);
        if (puce == null) throw new Exception("Puce USB-série non prise en charge");
        connexion = manager.openDevice(device);
        if (connexion == null) throw new Exception("Impossible d'ouvrir la carte");

        // Localisation des interfaces (la classe donnée n'est utile qu'en CDC).
        if ("cdc".equals(puce)) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface it = device.getInterface(i);
                // The first interface of each class wins and later matches are ignored.
                if (it.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controle == null) controle = it;
                if (it.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && donnees == null) donnees = it;
            }
        } else {
            donnees = device.getInterface(0);
        }
        // The claim result for the control interface is ignored; only the data interface claim is
        // fatal.
        if (controle != null) connexion.claimInterface(controle, true);
        if (!connexion.claimInterface(donnees, true)) throw new Exception("Carte occupée par une autre appli");

        // The last bulk IN and the last bulk OUT endpoint found are kept, whatever their order.
        for (int i = 0; i < donnees.getEndpointCount(); i++) {
            UsbEndpoint ep = donnees.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) entree = ep;
                else sortie = ep;
            }
        }
        if (entree == null || sortie == null) throw new Exception("Voies de données introuvables");

        // Configuration runs before the reader starts, so no bytes are read at the default line
        // settings.
        configurer(vitesse);
        actif = true;
        lecteur = new Thread(new Runnable() { public void run() { lire(); } });
        lecteur.start();
    }

    private int ctrl(int requestType, int request, int value, int index, byte[] octets) {
        return connexion.controlTransfer(requestType, request, value, index,
            octets, octets == null ? 0 : octets.length, 1000);
    }

    private static byte[] le32(int v) {
        // Little-endian order, so 115200 (0x0001C200) becomes 00 C2 01 00.
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** Réglage 8N1 par puce ; seule la vitesse varie ici. */
    private void configurer(int vitesse) throws Exception {
        if ("cdc".equals(puce)) {
            // SetLineCoding (0x20) : vitesse sur 32 bits, 1 stop, sans parité, 8 bits.
            int idx = controle != null ? controle.getId() : 0;
            ctrl(0x21, 0x20, 0, idx, new byte[]{(byte) vitesse, (byte) (vitesse >> 8),
                (byte) (vitesse >> 16), (byte) (vitesse >> 24), 0, 0, 8});
            ctrl(0x21, 0x22, 0x03, idx, null); // DTR + RTS actifs
        } else if ("cp210x".equals(puce)) {
            ctrl(0x41, 0x00, 1, 0, null);            // UART enable
            ctrl(0x41, 0x1E, 0, 0, le32(vitesse));    // Vitesse
            ctrl(0x41, 0x03, 0x0800, 0, null);        // 8N1
            ctrl(0x41, 0x07, 0x0303, 0, null);        // DTR + RTS
        } else if ("ch34x".equals(puce)) {
            ctrl(0x40, 0xA1, 0, 0, null);            // init
            // For 9600 the divisor is 159648. One step brings it to 19956 with prescale 2, and l =
            // 65536 - 19956 = 45580 (0xB20C), so the requests carry 0xB282 and 0x0C.
            long div = 1532620800L / vitesse;
            int prescale = 3;
            // Réduit le diviseur par pas de 8 jusqu'à ce qu'il tienne sur le registre.
            while (div > 65520 && prescale > 0) { div >>= 3; prescale--; }
            if (div > 65520) throw new Exception("Vitesse non prise en charge");
            long l = (1 << 16) - div;
            ctrl(0x40, 0x9A, 0x1312, (int) (((l & 0xFF00) | 0x80) | prescale), null);
            ctrl(0x40, 0x9A, 0x0F2C, (int) (l & 0xFF), null);
            ctrl(0x40, 0x9A, 0x2518, 0xC3, null);    // 8N1
            ctrl(0x40, 0xA4, 0x009F, 0, null);       // DTR + RTS
        } else if ("ftdi".equals(puce)) {
            ctrl(0x40, 0x00, 0, 1, null);            // reset
            // For 9600, 24000000/9600 gives 2500, so a = 312 and 2500 & 7 = 4 selects frac value
            // 1, giving v = 312 | (1 << 14) = 16696. Division results of 8 and 12 are mapped to
            // the special values 0 and 1.
            int div8 = Math.round(24000000f / vitesse);
            int a = div8 >> 3;
            int[] frac = {0, 3, 2, 4, 1, 5, 6, 7};
            int v = a | (frac[div8 & 7] << 14);
            if (div8 == 8) v = 0; else if (div8 == 12) v = 1;
            ctrl(0x40, 0x03, v & 0xFFFF, (v >> 16) & 0xFFFF, null); // vitesse
            ctrl(0x40, 0x04, 0x08, 1, null);          // 8 bits, sans parité
            ctrl(0x40, 0x02, 0, 1, null);             // pas de contrôle de flux
            ctrl(0x40, 0x01, 0x0303, 1, null);        // DTR + RTS
        }
    }

    private void lire() {
        byte[] tampon = new byte[4096];
        int maxPaquet = Math.max(entree.getMaxPacketSize(), 1);
        while (actif) {
            // The 200 ms timeout makes the loop check actif again at least that often, which lets
            // fermer stop it.
            int n = connexion.bulkTransfer(entree, tampon, tampon.length, 200);
            if (n <= 0) continue;
            if ("ftdi".equals(puce)) {
                // Les paquets FTDI portent 2 octets d'état en tête de chaque bloc.
                byte[] utiles = new byte[n];
                int longueur = 0;
                // Each maxPaquet-sized slice loses its first two bytes. With maxPaquet 64 and n =
                // 130, the slices give 62, 62 and 0 bytes, so 124 bytes are forwarded.
                for (int debut = 0; debut < n; debut += maxPaquet) {
                    for (int i = debut + 2, fin = Math.min(debut + maxPaquet, n); i < fin; i++)
                        utiles[longueur++] = tampon[i];
                }
                if (longueur > 0)
                    passerelle.envoyer("serie", "{\"octets\":" + Passerelle.jsonOctets(utiles, 0, longueur) + "}");
            } else {
                passerelle.envoyer("serie", "{\"octets\":" + Passerelle.jsonOctets(tampon, 0, n) + "}");
            }
        }
    }

    /**
     * Synchronized so that concurrent callers cannot interleave their chunks.
     */
    synchronized void ecrire(byte[] octets) throws Exception {
        // Data goes out in slices of at most 4096 bytes, so 10000 bytes are sent as 4096, 4096 and
        // 1808.
        for (int debut = 0; debut < octets.length; debut += 4096) {
            int taille = Math.min(octets.length - debut, 4096);
            byte[] bloc = new byte[taille];
            System.arraycopy(octets, debut, bloc, 0, taille);
            if (connexion.bulkTransfer(sortie, bloc, taille, 1000) < 0)
                throw new Exception("Envoi impossible");
        }
    }

    void fermer() {
        actif = false;
        // The join is bounded at 500 ms, more than the 200 ms read timeout, so a blocked read
        // normally ends before the interfaces are released.
        try { if (lecteur != null) lecteur.join(500); } catch (Throwable t) {}
        try { if (donnees != null) connexion.releaseInterface(donnees); } catch (Throwable t) {}
        try { if (controle != null) connexion.releaseInterface(controle); } catch (Throwable t) {}
        try { connexion.close(); } catch (Throwable t) {}
    }
}
