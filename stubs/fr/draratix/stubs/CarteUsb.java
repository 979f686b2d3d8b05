/*
 * Stand-in d'une carte série USB sous Robolectric, qui n'a pas de périphérique : une ombre de
 * UsbDeviceConnection qui joue une carte dont la sortie TX est reliée à l'entrée RX. Ce qui part
 * sur une voie OUT revient sur la voie IN ; une puce FTDI (vendeur 0x0403) met en tête de chaque
 * paquet IN ses 2 octets d'état. Les requêtes de contrôle sont notées pour les tests. brancher()
 * branche une telle carte dans le UsbManager de Robolectric.
 */
package fr.draratix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class CarteUsb {

    /** Chaque requête de contrôle reçue, en hexadécimal : "type requête valeur index données". */
    public static final List<String> controles = new ArrayList<String>();

    private UsbDevice carte;
    /** Le fil TX → RX : ce qui a été envoyé et pas encore relu. */
    private final ByteArrayOutputStream fil = new ByteArrayOutputStream();
    private boolean fermee;

    /** Branche une carte : une interface par classe donnée, chacune avec ses voies bulk IN et OUT. */
    public static UsbDevice brancher(Context ctx, int fabricant, int produit, String nom,
                                     boolean permission, int... classes) {
        UsbInterface[] its = new UsbInterface[classes.length];
        for (int i = 0; i < classes.length; i++) {
            its[i] = new UsbInterface(i, 0, null, classes[i], 0, 0);
            its[i].setEndpoints(new UsbEndpoint[]{
                    new UsbEndpoint(UsbConstants.USB_DIR_IN | (i + 1), UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    new UsbEndpoint(i + 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        }
        UsbConfiguration conf = new UsbConfiguration(1, null, 0, 50);
        conf.setInterfaces(its);
        UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/" + nom, fabricant, produit, 0, 0, 0,
                null, nom, "1.0", new UsbConfiguration[]{conf}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, permission);
        return d;
    }

    @Implementation
    protected void __constructor__(UsbDevice carte) {
        this.carte = carte;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface it, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface it) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int type, int requete, int valeur, int index, byte[] donnees,
                                  int debut, int longueur, int delai) {
        StringBuilder sb = new StringBuilder(String.format("%02x %02x %04x %04x ", type, requete, valeur, index));
        for (int i = 0; i < longueur; i++) sb.append(String.format("%02x", donnees[debut + i]));
        controles.add(sb.toString().trim());
        return longueur;
    }

    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint voie, byte[] tampon, int debut, int longueur,
                                            int delai) {
        if (voie.getDirection() == UsbConstants.USB_DIR_OUT) {
            fil.write(tampon, debut, longueur);
            notifyAll();
            return longueur;
        }
        long fin = System.currentTimeMillis() + delai;
        try {
            while (fil.size() == 0 && !fermee && System.currentTimeMillis() < fin)
                wait(Math.max(fin - System.currentTimeMillis(), 1));
        } catch (InterruptedException e) {
            return -1;
        }
        if (fil.size() == 0) return -1;
        byte[] recu = fil.toByteArray();
        boolean ftdi = carte.getVendorId() == 0x0403;
        int pris = 0, n = 0;
        // Paquets de la taille maximale de la voie ; en FTDI, chacun commence par 2 octets d'état.
        while (pris < recu.length && n < longueur - (ftdi ? 2 : 0)) {
            if (ftdi) { tampon[debut + n++] = 0x01; tampon[debut + n++] = 0x60; }
            int c = Math.min(recu.length - pris, Math.min(longueur - n,
                    voie.getMaxPacketSize() - (ftdi ? 2 : 0)));
            System.arraycopy(recu, pris, tampon, debut + n, c);
            pris += c;
            n += c;
        }
        fil.reset();
        fil.write(recu, pris, recu.length - pris);
        return n;
    }

    @Implementation
    protected synchronized void close() {
        fermee = true;
        notifyAll();
    }
}
