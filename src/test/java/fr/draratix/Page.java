package fr.draratix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** L'appli démarrée comme sur un appareil, et la page vue depuis les tests. */
class Page {

    final ActivityController<Atelier> controleur = Robolectric.buildActivity(Atelier.class).setup();
    final Atelier act = controleur.get();
    final WebView vue = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    final ShadowWebView ombre = shadowOf(vue);
    /** L'objet que la page appelle : celui enregistré sous le nom "atelier". */
    final Passerelle atelier = (Passerelle) ombre.getJavascriptInterface("atelier");
    private String vu;

    /** Attend (5 s au plus) le prochain événement du canal et rend ses données. */
    String evenement(String canal) throws Exception {
        ShadowLooper boucle = shadowOf(Looper.getMainLooper());
        long fin = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < fin) {
            if (boucle.isIdle()) { Thread.sleep(5); continue; }
            boucle.runOneTask();
            String js = ombre.getLastEvaluatedJavascript();
            if (js == vu) continue;
            vu = js;
            // window.__atelierRecu&&window.__atelierRecu("canal","données")
            JSONArray args = new JSONArray("[" + js.substring(
                    js.lastIndexOf("__atelierRecu(") + 14, js.length() - 1) + "]");
            if (canal.equals(args.getString(0))) return args.getString(1);
        }
        fail("Rien reçu sur " + canal);
        return null;
    }
}
