/*
 * L'activité de départ : une WebView qui montre la page de l'atelier, avec la Passerelle
 * enregistrée sous le nom "atelier". Tout est refermé quand l'activité disparaît.
 */
package fr.draratix;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class Atelier extends Activity {

    private Passerelle passerelle;

    @Override
    protected void onCreate(Bundle etat) {
        super.onCreate(etat);
        WebView vue = new WebView(this);
        vue.getSettings().setJavaScriptEnabled(true);
        passerelle = new Passerelle(this, vue);
        vue.addJavascriptInterface(passerelle, "atelier");
        vue.loadUrl("file:///android_asset/index.html");
        setContentView(vue);
    }

    @Override
    protected void onDestroy() {
        passerelle.toutFermer();
        super.onDestroy();
    }
}
