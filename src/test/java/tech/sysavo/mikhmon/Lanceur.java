package tech.sysavo.mikhmon;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of the start (README): starts the stand-in router and web server, adds the router
 * to the list, launches MainActivity as the manifest declares it and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Lanceur {

    @Test
    public void demarrer() throws Exception {
        try (Web web = new Web(); Routeur routeur = new Routeur("")) {
            RuntimeEnvironment.getApplication().getSharedPreferences("mikhmon", Context.MODE_PRIVATE).edit()
                    .putString("ajoutes", "[{\"nom\":\"Routeur de test\",\"hote\":\"127.0.0.1\",\"port\":"
                            + routeur.port + ",\"utilisateur\":\"admin\",\"motdepasse\":\"\"}]").commit();
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            Ecran.attendre(() -> Ecran.textes(a.getWindow().getDecorView()).contains("disponible"));
            System.out.println("=== écran ===\n" + Ecran.textes(a.getWindow().getDecorView()));
            if (ShadowToast.getTextOfLatestToast() != null) System.out.println("=== toast === " + ShadowToast.getTextOfLatestToast());
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing()) System.out.println("=== dialogue ===\n" + Ecran.textes(d.getWindow().getDecorView()));
        }
    }
}
