/*
 * Runs a router-list transfer end to end between two TransfertActivity screens in one test. The
 * sending screen, opened from MainActivity's transfert button, shares the stored list and shows an
 * http address. A second screen is given that address, receives the list, merges it into the same
 * preferences and hands control back to MainActivity.
 */
package tech.sysavo.mikhmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransfertActivityTest {

    @Test
    public void partageLaListeEtLaRecoitSurUnAutreEcran() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mikhmon", Context.MODE_PRIVATE);
        // Two entries are seeded, the second without a host; the assertions below expect one
        // router received and the stored array to grow from 2 to 3 entries.
        prefs.edit().putString("ajoutes", "[{\"nom\":\"Bureau\",\"hote\":\"10.0.0.1\",\"port\":8728},{\"nom\":\"sans hôte\"}]").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.transfert).performClick();
        // The intent that MainActivity started on the click becomes the sending screen's intent.
        TransfertActivity envoi = Robolectric.buildActivity(TransfertActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View racine = envoi.getWindow().getDecorView();
        Ecran.vue(racine, "PARTAGER MA LISTE").performClick();
        String texte = Ecran.textes(racine);
        String port = texte.replaceAll("(?s).*http://[^\\n]*:(\\d+)/.*", "$1");

        TransfertActivity reception = Robolectric.buildActivity(TransfertActivity.class).setup().get();
        View r = reception.getWindow().getDecorView();
        // Loopback reaches the sender because both screens run in the same test process.
        Ecran.champ(r).setText("http://127.0.0.1:" + port + "/");
        Ecran.vue(r, "RECEVOIR").performClick();
        // Reception completes asynchronously, so the test waits for the screen to finish rather
        // than checking at once.
        assertTrue(Ecran.attendre(() -> reception.isFinishing()));
        assertEquals("1 routeur(s) reçu(s)", ShadowToast.getTextOfLatestToast());
        assertEquals(3, new JSONArray(prefs.getString("ajoutes", "")).length());
        assertEquals(MainActivity.class.getName(), shadowOf(reception).getNextStartedActivity().getComponent().getClassName());
    }
}
