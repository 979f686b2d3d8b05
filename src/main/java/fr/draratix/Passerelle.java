/*
 * Exposes native Android features to JavaScript running in a WebView: screen and device control,
 * files in the app's own folder, UDP and TCP sockets, a USB serial board and a MIDI device. The
 * page calls the @JavascriptInterface methods. Each one either returns a result at once, often ""
 * for success or an error text, or starts a background thread or system callback that later pushes
 * events through envoyer on named channels such as "udp", "tcp-etat" or "serie-etat". Byte
 * payloads in both directions use the text array built by jsonOctets and parsed by octets. Each
 * open method first closes the previous connection of its kind, and toutFermer releases them all.
 */
package fr.draratix;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * La passerelle : la couche native exposée à la page de la WebView. Elle
 * regroupe les fonctions qui n'existent pas dans une page web seule :
 * réseau (UDP, TCP), carte série USB, MIDI, vibration, écran, partage,
 * fichiers.
 *
 * Conventions de données : les octets circulent entre Java et JavaScript
 * sous forme d'un tableau de nombres texte ("[120,13,10]"), ce qui évite
 * les problèmes d'encodage et reste lisible pour le débutant.
 *
 * Les événements asynchrones (réception UDP/TCP/série/MIDI) sont POUSSÉS
 * vers la page par evaluateJavascript sur un canal nommé.
 *
 * RAPPEL sur les threads :
 *  - les interfaces JavaScript tournent dans leur propre thread ;
 *  - toute attente (réseau, port série…) se fait dans un thread dédié ;
 *  - toute touche à l'interface graphique passe par runOnUiThread().
 */
public class Passerelle {

    /**
     * Action of the broadcast that carries the answer to the USB permission request. The receiver
     * in serieOuvrir listens for it, and the PendingIntent given to requestPermission sends it.
     */
    private static final String ACTION_USB = "fr.draratix.PERMISSION_USB";

    /**
     * Used for system services, UI-thread posting, window flags, starting activities and
     * registering receivers.
     */
    private final Activity act;
    /**
     * Target of every pushed event; envoyer only evaluates script on it through post.
     */
    private final WebView vue;

    // sockets réseau ouverts à la demande puis refermés par la page
    private DatagramSocket udpEnvoi, udpEcoute;
    // comptés à chaque arrêt : une ouverture demandée avant le dernier arrêt est dépassée
    private volatile int udpDemande, serieDemande, midiDemande;
    /**
     * Assigned only after connect succeeds, so tcpEnvoyer returns "Pas de connexion" while a
     * connection attempt is still running.
     */
    private Socket tcp;
    // dernière tentative de connexion TCP, en cours ou établie : tcpFermer la ferme aussi
    private Socket tcpEnCours;

    // carte série ouverte à la demande puis refermée par la page
    private SerieUsb serie;

    // appareil MIDI ouvert à la demande
    private MidiDevice midi;
    /**
     * Input port of the MIDI device, meaning the side the app writes to. midiEnvoyer sends through
     * it.
     */
    private MidiInputPort midiEntree;
    /**
     * Output port of the MIDI device, meaning the side the app reads from. Its receiver pushes
     * incoming bytes on the "midi" channel.
     */
    private MidiOutputPort midiSortie;

    // récepteur d'intent pour la permission USB
    private BroadcastReceiver recepteurUsb;

    /**
     * Holds references only. Nothing is opened until the page asks, so constructing it has no side
     * effects.
     */
    public Passerelle(Activity act, WebView vue) {
        this.act = act;
        this.vue = vue;
    }

    // =====================================================================
    // Communication native → page
    // =====================================================================

    /** Pousse un message vers la page : évaluation dans la fenêtre principale. */
    void envoyer(String canal, String donnees) {
        // JSONObject.quote turns both arguments into JavaScript string literals, so the page
        // receives the data as a string it must parse itself. The && guard makes the call do
        // nothing if the page has not defined window.__atelierRecu. For example, canal "tcp" with
        // data {"octets":[1]} becomes
        // window.__atelierRecu&&window.__atelierRecu("tcp","{\"octets\":[1]}").
        final String js = "window.__atelierRecu&&window.__atelierRecu("
                + JSONObject.quote(canal) + "," + JSONObject.quote(donnees) + ")";
        // Callers run on socket, USB and MIDI threads, so evaluation is posted to the WebView's
        // own thread.
        vue.post(new Runnable() {
            public void run() { vue.evaluateJavascript(js, null); }
        });
    }

    // =====================================================================
    // Conversions d'octets (format commun : tableau de nombres texte)
    // =====================================================================

    static String jsonOctets(byte[] b, int debut, int fin) {
        // The third argument is an exclusive end index, not a count. Callers pass (zone, 0, n) or
        // (m, o, o + c).
        StringBuilder sb = new StringBuilder("[");
        for (int i = debut; i < fin; i++) {
            if (i > debut) sb.append(',');
            // For example, the byte -1 is written as 255, so {120, -1} becomes "[120,255]".
            sb.append(b[i] & 0xff); // & 0xff : l'octet Java est signé
        }
        return sb.append(']').toString();
    }

    /**
     * Inverse of jsonOctets. Null, blank, "[]" and "[ ]" all give an empty array, and surrounding
     * brackets are optional.
     */
    static byte[] octets(String tableau) {
        String t = (tableau == null) ? "" : tableau.trim();
        if (t.startsWith("[")) t = t.substring(1);
        if (t.endsWith("]")) t = t.substring(0, t.length() - 1);
        t = t.trim();
        if (t.length() == 0) return new byte[0];
        // A piece that is not an integer, including an empty piece from "1,,2", makes parseInt
        // throw NumberFormatException, which the callers' catch turns into the returned error
        // text.
        String[] morceaux = t.split(",");
        byte[] r = new byte[morceaux.length];
        for (int i = 0; i < morceaux.length; i++) {
            // The cast keeps only the low 8 bits, so 255 becomes -1 and 256 becomes 0.
            r[i] = (byte) Integer.parseInt(morceaux[i].trim());
        }
        return r;
    }

    /**
     * Falls back to toString when the exception has no message, so the "erreur" field always holds
     * the exception class at least.
     */
    static String erreur(Throwable e) {
        String m = e.getMessage();
        return "{\"erreur\":" + JSONObject.quote(m == null ? e.toString() : m) + "}";
    }

    // =====================================================================
    // Téléphone & écran
    // =====================================================================

    @JavascriptInterface
    public void vibrer(int millisecondes) {
        // Any failure, including a missing service, is swallowed, so the page gets no feedback.
        try {
            Vibrator v = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(millisecondes);
        } catch (Throwable ignore) { /* pas de vibreur : on ignore */ }
    }

    @JavascriptInterface
    public void message(final String texte) {
        // A Toast must be shown from the UI thread, and JavaScript interface calls arrive on
        // another thread.
        act.runOnUiThread(new Runnable() {
            public void run() { Toast.makeText(act, texte, Toast.LENGTH_SHORT).show(); }
        });
    }

    /** Empêche (ou rétablit) la mise en veille de l'écran. */
    @JavascriptInterface
    public void garderEcranAllume(final boolean oui) {
        // Window flags may only change on the UI thread. The flag lasts until cleared or until the
        // window goes away.
        act.runOnUiThread(new Runnable() {
            public void run() {
                if (oui) act.getWindow().addFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else act.getWindow().clearFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /** "portrait" / "paysage" / toute autre valeur : orientation libre */
    @JavascriptInterface
    public void orientation(String mode) {
        final int o;
        // Comparison is exact and case-sensitive. For example, "Portrait" falls to UNSPECIFIED,
        // which lets the system choose again.
        if ("portrait".equals(mode)) o = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        else if ("paysage".equals(mode)) o = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        else o = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        act.runOnUiThread(new Runnable() {
            public void run() { act.setRequestedOrientation(o); }
        });
    }

    /** Mode plein écran (cache les barres système). */
    @JavascriptInterface
    public void pleinEcran(final boolean oui) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                // With oui true, the sticky immersive flag keeps the bars hidden and lets a swipe
                // show them only briefly. With oui false, SYSTEM_UI_FLAG_VISIBLE (0) clears every
                // flag.
                act.getWindow().getDecorView().setSystemUiVisibility(
                        oui ? (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                            : View.SYSTEM_UI_FLAG_VISIBLE);
            }
        });
    }

    /**
     * Partage sortant universel : l'utilisateur choisit lui-même le canal
     * (SMS, messagerie, mail…).
     */
    @JavascriptInterface
    public void partager(final String texte) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                // Plain text is the only type offered, so the text reaches the chooser and then
                // the chosen app unchanged.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, texte);
                // The chooser with a null title always lets the user pick the app, even if a
                // default exists.
                act.startActivity(Intent.createChooser(i, null));
            }
        });
    }

    @JavascriptInterface
    public void ouvrirLien(final String url) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Uri.parse does not check the text. A URL that no installed app can open
                    // raises ActivityNotFoundException here, which is ignored.
                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Throwable e) { /* lien invalide : on ignore */ }
            }
        });
    }

    @JavascriptInterface
    public String infos() {
        // The sdk field is written as a bare number and the others as quoted strings, so the page
        // gets an integer it can compare.
        return "{\"fabricant\":" + JSONObject.quote(Build.MANUFACTURER)
                + ",\"modele\":" + JSONObject.quote(Build.MODEL)
                + ",\"android\":" + JSONObject.quote(Build.VERSION.RELEASE)
                + ",\"sdk\":" + Build.VERSION.SDK_INT + "}";
    }

    // =====================================================================
    // Fichiers : le dossier privé de l'application
    // =====================================================================

    File dossier() {
        // External app-specific storage is preferred; getExternalFilesDir returns null when it is
        // unavailable, so the code falls back to internal storage.
        File d = act.getExternalFilesDir(null);
        if (d == null) d = act.getFilesDir();
        // Every file method goes through here, so the folder is created on first use.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Absolute path of the same folder that ecrireFichier, lireFichier, listerFichiers and
     * supprimerFichier use.
     */
    @JavascriptInterface
    public String dossierFichiers() {
        return dossier().getAbsolutePath();
    }

    /** Écrit du texte (UTF-8) dans un fichier du dossier de l'application. */
    @JavascriptInterface
    public boolean ecrireFichier(String nom, String contenu) {
        try {
            // getName keeps only the last path segment. For example, "notes/a.txt" or "../a.txt"
            // both become "a.txt" directly in the app folder.
            File f = new File(dossier(), new File(nom).getName());
            // Replaces any existing file with that name. A null name or null content throws, and
            // the method returns false.
            FileOutputStream fos = new FileOutputStream(f);
            try { fos.write(contenu.getBytes("UTF-8")); } finally { fos.close(); }
            return true;
        } catch (Throwable e) { return false; }
    }

    /** Lit un fichier texte ; renvoie null s'il n'existe pas. */
    @JavascriptInterface
    public String lireFichier(String nom) {
        try {
            File f = new File(dossier(), new File(nom).getName());
            if (!f.exists()) return null;
            FileInputStream fis = new FileInputStream(f);
            // The buffer is sized from the file length at open time, so the file is read in one
            // pass without growing the buffer.
            byte[] b = new byte[(int) f.length()];
            // read may return fewer bytes than asked, so the loop repeats until the buffer is full
            // or read returns -1. lu then holds the number of bytes actually read.
            int lu = 0, n;
            while (lu < b.length && (n = fis.read(b, lu, b.length - lu)) >= 0) lu += n;
            fis.close();
            return new String(b, 0, lu, "UTF-8");
        } catch (Throwable e) { return null; }
    }

    /**
     * Returns a JSON array of quoted names, for example ["a.txt","b.txt"]. It gives "[]" when the
     * folder is empty or cannot be listed.
     */
    @JavascriptInterface
    public String listerFichiers() {
        String[] noms = dossier().list();
        StringBuilder sb = new StringBuilder("[");
        if (noms != null) for (int i = 0; i < noms.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(JSONObject.quote(noms[i]));
        }
        return sb.append(']').toString();
    }

    @JavascriptInterface
    public boolean supprimerFichier(String nom) {
        // Same name reduction as ecrireFichier. It returns false when the file does not exist or
        // cannot be deleted.
        return new File(dossier(), new File(nom).getName()).delete();
    }

    // =====================================================================
    // UDP
    // =====================================================================

    /** Envoie un paquet UDP. octetsTable : tableau de nombres texte. Renvoie
     *  un message d'erreur (texte vide si tout s'est bien passé). */
    @JavascriptInterface
    public String udpEnvoyer(String hote, int port, String octetsTable) {
        try {
            // The sending socket is created lazily on the first call, bound to any free local
            // port, and reused for every later send. Only toutFermer closes it.
            if (udpEnvoi == null) {
                udpEnvoi = new DatagramSocket();
                udpEnvoi.setBroadcast(true); // autorise la diffusion
            }
            byte[] b = octets(octetsTable);
            // The host name is resolved here, so a name that cannot be resolved is reported in the
            // returned text.
            DatagramPacket p = new DatagramPacket(b, b.length,
                    InetAddress.getByName(hote), port);
            udpEnvoi.send(p);
            return "";
        } catch (Throwable e) {
            // String.valueOf turns a missing message into the text "null", so any failure still
            // returns a non-empty string.
            return String.valueOf(e.getMessage());
        }
    }

    /** Écoute les paquets UDP entrants (le port reste ouvert jusqu'à udpArreter). */
    @JavascriptInterface
    public synchronized void udpEcouter(final int port) {
        // Closes any previous listener first, so only one listening port exists at a time.
        udpArreter();
        final int demande = udpDemande;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Binding happens on the new thread. If the port is in use, the error is
                    // pushed on "udp-etat" instead of being returned.
                    DatagramSocket s = new DatagramSocket(port);
                    s.setBroadcast(true);
                    // Published only after binding succeeds, so udpArreter can close it to end the
                    // blocking receive below; une écoute déjà arrêtée se referme ici.
                    synchronized (Passerelle.this) {
                        if (demande == udpDemande) udpEcoute = s; else s.close();
                    }
                    // Reused for every packet. A datagram longer than 2048 bytes is cut to the
                    // buffer size.
                    byte[] zone = new byte[2048];
                    while (!s.isClosed()) {
                        DatagramPacket p = new DatagramPacket(zone, zone.length);
                        // Blocks until a packet arrives. Closing the socket from udpArreter makes
                        // this throw, which ends the loop.
                        s.receive(p); // bloquant
                        // The bytes are converted before the next receive overwrites the shared
                        // buffer, which is why the conversion happens on this thread.
                        envoyer("udp", "{\"de\":" + JSONObject.quote(
                                p.getAddress().getHostAddress())
                                + ",\"octets\":" + jsonOctets(zone, 0, p.getLength()) + "}");
                    }
                } catch (Throwable e) {
                    // une fermeture volontaire (udpArreter) ne remonte pas d'erreur
                    if (demande == udpDemande)
                        envoyer("udp-etat", erreur(e));
                }
            }
        }).start();
    }

    /**
     * Counts the stop before closing, so the listening thread sees its request outdated in its
     * catch and does not report the deliberate close as an error.
     */
    @JavascriptInterface
    public synchronized void udpArreter() {
        udpDemande++;
        DatagramSocket s = udpEcoute;
        udpEcoute = null;
        if (s != null) s.close();
    }

    // =====================================================================
    // TCP (connexion établie, donnée garantie)
    // =====================================================================

    @JavascriptInterface
    public synchronized void tcpConnecter(final String hote, final int port) {
        // Only one TCP connection exists at a time; a new call drops the previous one.
        tcpFermer();
        final Socket s = tcpEnCours = new Socket();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Connection attempts give up after 5000 ms, and the timeout is reported as
                    // connecte false with the error text.
                    s.connect(new InetSocketAddress(hote, port), 5000);
                    // une tentative que tcpFermer a fermée entre-temps n'est pas publiée
                    synchronized (Passerelle.this) {
                        if (s.isClosed()) throw new SocketException("Socket closed");
                        tcp = s;
                    }
                    envoyer("tcp-etat", "{\"connecte\":true}");
                    InputStream e = s.getInputStream();
                    byte[] zone = new byte[4096];
                    int n;
                    // read returns -1 when the peer closes, which ends the loop normally. Each
                    // chunk of up to 4096 bytes is pushed as its own event, so one message from
                    // the peer may arrive split or merged.
                    while ((n = e.read(zone)) > 0) {
                        envoyer("tcp", "{\"octets\":" + jsonOctets(zone, 0, n) + "}");
                    }
                    // Reached only on a normal close by the peer.
                    envoyer("tcp-etat", "{\"connecte\":false}");
                } catch (Throwable e) {
                    // Also reached when tcpFermer closes the socket during a blocking read, so the
                    // page then sees connecte false with an error text.
                    envoyer("tcp-etat", "{\"connecte\":false,\"erreur\":"
                            + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
                }
            }
        }).start();
    }

    @JavascriptInterface
    public String tcpEnvoyer(String octetsTable) {
        try {
            // Writes happen on the calling JavaScript thread, so a slow peer blocks this call
            // until the data is accepted.
            if (tcp == null) return "Pas de connexion";
            OutputStream os = tcp.getOutputStream();
            os.write(octets(octetsTable));
            os.flush();
            return "";
        } catch (Throwable e) {
            return String.valueOf(e.getMessage());
        }
    }

    @JavascriptInterface
    public synchronized void tcpFermer() {
        // Takes the reference and clears the field first, so later sends report "Pas de connexion"
        // even while close is running.
        Socket s = tcp;
        tcp = null;
        if (s != null) try { s.close(); } catch (Throwable ignore) {}
        if (tcpEnCours != null) try { tcpEnCours.close(); } catch (Throwable ignore) {}
    }

    // =====================================================================
    // Liaison série USB
    // =====================================================================

    /** Liste les cartes USB dont SerieUsb reconnaît la puce. */
    List<UsbDevice> cartes() {
        // Returns an empty list when the USB service is missing, so serieLister gives "[]".
        UsbManager um = (UsbManager) act.getSystemService(Context.USB_SERVICE);
        List<UsbDevice> r = new ArrayList<UsbDevice>();
        if (um == null) return r;
        for (UsbDevice d : um.getDeviceList().values()) {
            // Keeps only devices for which SerieUsb.puce returns a non-null name; other USB
            // devices are never listed or opened.
            if (SerieUsb.puce(d) != null) r.add(d);
        }
        return r;
    }

    /**
     * numero is the position in this list. serieOuvrir rebuilds the list, so an index matches the
     * same board only while the set of plugged boards is unchanged.
     */
    @JavascriptInterface
    public String serieLister() {
        List<UsbDevice> c = cartes();
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < c.size(); i++) {
            UsbDevice d = c.get(i);
            if (i > 0) sb.append(',');
            sb.append("{\"numero\":").append(i)
              .append(",\"nom\":").append(JSONObject.quote(
                      d.getProductName() == null ? d.getDeviceName() : d.getProductName()))
              .append(",\"fabricant\":").append(d.getVendorId())
              .append(",\"produit\":").append(d.getProductId())
              .append(",\"puce\":").append(JSONObject.quote(SerieUsb.puce(d)))
              .append('}');
        }
        return sb.append(']').toString();
    }

    /** Ouvre la carte n° serieLister()[numero]. Demande la permission USB à
     *  l'utilisateur si nécessaire (fenêtre système), puis la page est
     *  prévenue via le canal "serie-etat". */
    @JavascriptInterface
    public void serieOuvrir(final int numero, final int vitesse) {
        // Closes any board already open before choosing the new one, and drops a permission
        // request still waiting for its answer.
        serieFermer();
        try { if (recepteurUsb != null) act.unregisterReceiver(recepteurUsb); }
        catch (Throwable ignore) {}
        final UsbManager um = (UsbManager) act.getSystemService(Context.USB_SERVICE);
        List<UsbDevice> c = cartes();
        // A missing service and an out-of-range index give the same "no board" error on
        // "serie-etat".
        if (um == null || numero < 0 || numero >= c.size()) {
            envoyer("serie-etat", "{\"ouvert\":false,\"erreur\":\"Aucune carte USB série branchée\"}");
            return;
        }
        final UsbDevice d = c.get(numero);

        // If permission was already granted, the board opens at once with no system dialog.
        if (um.hasPermission(d)) {
            ouvrirCarte(um, d, vitesse);
            return;
        }

        // Pas encore autorisée : on demande la permission, puis on ouvre
        recepteurUsb = new BroadcastReceiver() {
            // Runs once, when the user answers the permission dialog.
            public void onReceive(Context ctx, Intent i) {
                // Unregisters on the first answer, so a later identical broadcast does not reopen
                // the board.
                try { act.unregisterReceiver(this); } catch (Throwable ignore) {}
                recepteurUsb = null;
                // Checks the permission again through UsbManager instead of reading extras from
                // the intent.
                if (um.hasPermission(d)) ouvrirCarte(um, d, vitesse);
                else envoyer("serie-etat", "{\"ouvert\":false,\"erreur\":\"Accès à la carte refusé\"}");
            }
        };
        IntentFilter f = new IntentFilter(ACTION_USB);
        // From API 33, registerReceiver accepts RECEIVER_NOT_EXPORTED, so other apps cannot
        // deliver this action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            act.registerReceiver(recepteurUsb, f, Context.RECEIVER_NOT_EXPORTED);
        else
            act.registerReceiver(recepteurUsb, f);

        Intent i = new Intent(ACTION_USB);
        // Restricting the intent to this package makes the permission broadcast reach only this
        // app's receiver.
        i.setPackage(act.getPackageName());
        // From API 31, a PendingIntent must state its mutability. It is mutable here so the system
        // can add the permission result to it.
        int drap = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        um.requestPermission(d, PendingIntent.getBroadcast(act, 0, i, drap));
    }

    /**
     * Opening runs on a new thread because it talks to the device, and its result is reported only
     * through "serie-etat".
     */
    void ouvrirCarte(final UsbManager um, final UsbDevice d, final int vitesse) {
        final int demande = serieDemande;
        new Thread(new Runnable() {
            public void run() {
                // SerieUsb gets this Passerelle, which gives it a way back to the page.
                SerieUsb s = new SerieUsb(Passerelle.this);
                try {
                    s.ouvrir(um, d, vitesse);
                    // The field is set only after ouvrir succeeds, so serieEnvoyer keeps returning
                    // "Carte non ouverte" until then. Une carte dépassée (serieFermer) est rendue.
                    synchronized (Passerelle.this) {
                        if (demande != serieDemande) { s.fermer(); return; }
                        serie = s;
                    }
                    envoyer("serie-etat", "{\"ouvert\":true,\"puce\":"
                            + JSONObject.quote(s.puce) + "}");
                } catch (Throwable e) {
                    s.fermer(); // rend ce qu'un ouvrir manqué a déjà pris
                    envoyer("serie-etat", "{\"ouvert\":false,\"erreur\":"
                            + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
                }
            }
        }).start();
    }

    /** Envoie à la carte (octets en tableau de nombres). "" si OK. */
    @JavascriptInterface
    public String serieEnvoyer(String octetsTable) {
        // A local copy keeps the check and the write on the same object even if serieFermer clears
        // the field meanwhile.
        SerieUsb s = serie;
        if (s == null) return "Carte non ouverte";
        try {
            s.ecrire(octets(octetsTable));
            return "";
        } catch (Throwable e) {
            return String.valueOf(e.getMessage());
        }
    }

    /**
     * Does nothing when no board is open, so serieOuvrir can always call it first.
     */
    @JavascriptInterface
    public synchronized void serieFermer() {
        serieDemande++;
        SerieUsb s = serie;
        serie = null;
        if (s != null) s.fermer();
    }

    // =====================================================================
    // MIDI (android.media.midi, Android 6+)
    // =====================================================================

    MidiManager gestionnaireMidi() {
        // MidiManager exists only from API 23. Older systems get null, which every MIDI method
        // treats as no MIDI.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? (MidiManager) act.getSystemService(Context.MIDI_SERVICE) : null;
    }

    @JavascriptInterface
    public String midiLister() {
        MidiManager mm = gestionnaireMidi();
        StringBuilder sb = new StringBuilder("[");
        if (mm != null) {
            // numero in the output is the index in this array, and midiOuvrir reads the same array
            // again.
            MidiDeviceInfo[] infos = mm.getDevices();
            for (int i = 0; i < infos.length; i++) {
                if (i > 0) sb.append(',');
                // Devices without a name are labelled "MIDI " plus their index, for example "MIDI
                // 2".
                String nom = infos[i].getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
                sb.append("{\"numero\":").append(i)
                  .append(",\"nom\":").append(JSONObject.quote(nom == null ? "MIDI " + i : nom))
                  .append(",\"entrees\":").append(infos[i].getInputPortCount())
                  .append(",\"sorties\":").append(infos[i].getOutputPortCount())
                  .append('}');
            }
        }
        return sb.append(']').toString();
    }

    /** Ouvre un appareil MIDI : les octets qu'il émet arrivent sur le canal
     *  "midi" ; les messages vers l'appareil partent via midiEnvoyer(). */
    @JavascriptInterface
    public void midiOuvrir(int numero) {
        // Only one MIDI device is held at a time.
        midiFermer();
        final int demande = midiDemande;
        final MidiManager mm = gestionnaireMidi();
        if (mm == null) {
            envoyer("midi-etat", "{\"ouvert\":false,\"erreur\":\"MIDI non disponible sur cet appareil\"}");
            return;
        }
        MidiDeviceInfo[] infos = mm.getDevices();
        if (numero < 0 || numero >= infos.length) {
            envoyer("midi-etat", "{\"ouvert\":false,\"erreur\":\"Aucun appareil MIDI branché\"}");
            return;
        }
        final MidiDeviceInfo info = infos[numero];
        final String nom = info.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
        // Opening is asynchronous, and the result reaches the page only through "midi-etat" from
        // the listener.
        mm.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
            public void onDeviceOpened(MidiDevice d) {
                // The system passes null when it cannot open the device.
                if (d == null) {
                    envoyer("midi-etat", "{\"ouvert\":false,\"erreur\":\"Ouverture impossible\"}");
                    return;
                }
                synchronized (Passerelle.this) {
                    // un appareil ouvert après midiFermer (ou un autre midiOuvrir) est refermé
                    if (demande != midiDemande) {
                        try { d.close(); } catch (Throwable ignore) {}
                        return;
                    }
                    midi = d;
                }
                // Only the first output and the first input port are used, even on devices with
                // several.
                if (info.getOutputPortCount() > 0) {
                    midiSortie = d.openOutputPort(0);
                    // The receiver runs for every message the device sends. o and c are offset and
                    // count, so o + c is the exclusive end jsonOctets expects.
                    if (midiSortie != null) midiSortie.connect(new MidiReceiver() {
                        public void onSend(byte[] m, int o, int c, long t) {
                            envoyer("midi", jsonOctets(m, o, o + c));
                        }
                    });
                }
                // A device with no input port leaves midiEntree null, so midiEnvoyer then reports
                // "Appareil MIDI non ouvert".
                if (info.getInputPortCount() > 0) midiEntree = d.openInputPort(0);
                envoyer("midi-etat", "{\"ouvert\":true,\"nom\":"
                        + JSONObject.quote(nom == null ? "MIDI" : nom) + "}");
            }
        }, null);
    }

    /** Envoie un message MIDI à l'instrument (octets en tableau de nombres). */
    @JavascriptInterface
    public String midiEnvoyer(String octetsTable) {
        try {
            // The input port is the only requirement, so an output-only device cannot receive
            // messages.
            if (midiEntree == null) return "Appareil MIDI non ouvert";
            byte[] b = octets(octetsTable);
            midiEntree.send(b, 0, b.length);
            return "";
        } catch (Throwable e) {
            return String.valueOf(e.getMessage());
        }
    }

    /**
     * Each close has its own try, so a failure on one port does not leave the others open.
     */
    @JavascriptInterface
    public synchronized void midiFermer() {
        midiDemande++;
        try { if (midiSortie != null) midiSortie.close(); } catch (Throwable ignore) {}
        try { if (midiEntree != null) midiEntree.close(); } catch (Throwable ignore) {}
        try { if (midi != null) midi.close(); } catch (Throwable ignore) {}
        // The fields are cleared after closing, so a later midiOuvrir starts from an empty state.
        midiSortie = null; midiEntree = null; midi = null;
    }

    // =====================================================================
    // Nettoyage : ferme tout ce qui a été ouvert
    // =====================================================================

    void toutFermer() {
        // Closes every open resource in turn: UDP listener, TCP, serial board and MIDI device.
        udpArreter();
        tcpFermer();
        serieFermer();
        midiFermer();
        // A permission request still waiting for an answer has its receiver removed here, so no
        // board opens after cleanup.
        try { if (recepteurUsb != null) act.unregisterReceiver(recepteurUsb); }
        catch (Throwable ignore) {}
        // The sending socket is closed only here, since udpEnvoyer keeps it open between calls.
        if (udpEnvoi != null) udpEnvoi.close();
    }
}
