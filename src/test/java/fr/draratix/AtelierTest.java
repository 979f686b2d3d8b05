/*
 * Starts the app through Page and checks four things: the activity loads the bundled index.html,
 * the bridge is exposed as "atelier", infos reports an sdk of 35, and envoyer becomes a call on
 * the page's receiving function.
 */
package fr.draratix;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AtelierTest {

    @Test
    public void demarreLaPageAvecLaPasserelle() throws Exception {
        Page page = new Page();
        assertEquals("fr.draratix", page.act.getPackageName());
        assertEquals("file:///android_asset/index.html", page.ombre.getLastLoadedUrl());
        assertEquals(35, new JSONObject(page.atelier.infos()).getInt("sdk"));
        page.atelier.envoyer("tcp", "{\"octets\":[1]}");
        // Runs the tasks queued on the main looper, where the page call is made, before the last
        // evaluated script is read.
        ShadowLooper.idleMainLooper();
        assertEquals("window.__atelierRecu&&window.__atelierRecu(\"tcp\",\"{\\\"octets\\\":[1]}\")",
                page.ombre.getLastEvaluatedJavascript());
    }
}
