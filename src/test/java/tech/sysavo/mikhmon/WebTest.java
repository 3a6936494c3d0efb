/*
 * Robolectric tests of the app's network jobs against one stub server started for the whole class.
 * They cover the home screen's announcement and update banner, a manual update check through
 * download and install intent, an automatic check with an ignored version, and the subscription
 * payment flow. The server and its URL properties are set up in @BeforeClass, before any activity
 * is built.
 */
package tech.sysavo.mikhmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.InputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Update, announcements and subscription jobs against stubs/web.py (JDK TLS: Conscrypt on a JVM fails its EC set-up). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebTest {
    /**
     * One server process shared by every test in the class, closed in arreter.
     */
    private static Web web;

    @BeforeClass
    public static void demarrer() throws Exception {
        web = new Web();
    }

    @AfterClass
    public static void arreter() {
        web.close();
    }

    @Test
    public void lAccueilMontreLAnnonceEtLeBandeauDeMiseAJour() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View zone = a.findViewById(R.id.zone);
        // The home zone must show both the announcement and the new-version banner once the
        // background fetches have filled it.
        assertTrue(Ecran.attendre(() -> Ecran.textes(zone).contains("Maintenance du service")
                && Ecran.textes(zone).contains("Version 1.1 disponible")));
    }

    @Test
    public void laVerificationProposeLaVersionPuisLInstalle() throws Exception {
        APropos a = Robolectric.buildActivity(APropos.class).setup().get();
        Ecran.vue(a.getWindow().getDecorView(), "VÉRIFIER LA MISE À JOUR").performClick();
        assertTrue(Ecran.attendre(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mise à jour 1.1", shadowOf(d).getTitle().toString());
        // Confirming starts the download; progress toasts begin with "Téléchargement de", so the
        // wait ends on the first toast that doesn't, which must be the ready message.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ecran.attendre(() -> !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Téléchargement de"));
        assertEquals("APK prêt — confirme l'installation dans la fenêtre qui s'ouvre.", ShadowToast.getTextOfLatestToast());
        // The install intent is looked up on the application's shadow rather than the activity's.
        Intent installe = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installe.getType());
        // Reading through the content resolver checks that the intent's URI serves the downloaded
        // file.
        try (InputStream in = a.getContentResolver().openInputStream(installe.getData())) {
            assertEquals("stand-in APK: not a real package\n", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void laVerificationAutomatiqueTaitUneVersionIgnoree() throws Exception {
        APropos a = Robolectric.buildActivity(APropos.class).setup().get();
        android.content.SharedPreferences prefs = a.getSharedPreferences("mikhmon", Context.MODE_PRIVATE);
        // Marks version 2 as ignored before the check runs.
        prefs.edit().putInt("maj_ignoree", 2).commit();
        // Called with no view and false; the test expects the fetched info to be saved under
        // maj_info while no dialog appears.
        MajMain.verifier(a, null, false);
        // Waiting for maj_info first ensures the check has finished; asserting no dialog before
        // that would pass trivially.
        assertTrue(Ecran.attendre(() -> prefs.contains("maj_info")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void lAbonnementResteImpaye() throws Exception {
        // The extras name the router the subscription is for; the activity is built directly from
        // this intent.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), AbonnementActivity.class)
                .putExtra("nom", "Bureau").putExtra("hote", "10.0.0.1").putExtra("port", 8728);
        Activity a = Robolectric.buildActivity(AbonnementActivity.class, it).setup().get();
        View racine = a.getWindow().getDecorView();
        Ecran.vue(racine, "PAYER & INSTALLER").performClick();
        // A payment reference beginning with "MAGI-" must appear once the server answers the pay
        // request.
        assertTrue(Ecran.attendre(() -> Ecran.textes(racine).contains("MAGI-")));
        Ecran.champ(racine).setText("+225 07 00 00 00");
        Ecran.vue(racine, "J'AI PAYÉ — VÉRIFIER").performClick();
        // After the phone number is entered and payment confirmed, the number is saved and the
        // payment stays pending, so the screen still shows "Paiement".
        assertTrue(Ecran.attendre(() -> "Numéro enregistré — vérification en cours".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Ecran.textes(racine).contains("Paiement"));
    }
}
