/*
 * Opens RouteurActivity on a new Python router before each test and kills that router after it.
 * The tests then drive tabs, dialogs and the tickets PDF, and read back through MikhmonApi what
 * reached the router. A tab is clicked through the parent of its label, and a list row through the
 * grandparent of its name text. The waits use Ecran.attendre, because reads run off the main
 * thread and post their results to the main looper.
 */
package tech.sysavo.mikhmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteurActivityTest {
    private Routeur routeur;
    private MikhmonApi api;
    private RouteurActivity a;
    private View racine;

    @Before
    public void ouvrir() throws Exception {
        // Empty password, matching the "motdepasse" extra below.
        routeur = new Routeur("");
        api = new MikhmonApi("127.0.0.1", routeur.port, "admin", "");
        Intent it = new Intent(RuntimeEnvironment.getApplication(), RouteurActivity.class)
                .putExtra("nom", "Bureau").putExtra("hote", "127.0.0.1").putExtra("port", routeur.port)
                .putExtra("utilisateur", "admin").putExtra("motdepasse", "");
        a = Robolectric.buildActivity(RouteurActivity.class, it).setup().get();
        racine = a.getWindow().getDecorView();
    }

    @After
    public void fermer() {
        routeur.close();
    }

    @Test
    public void lApercuLitLeRouteur() throws Exception {
        // "Routeur-test" and "7.14" are what the router script reports as identity and version.
        assertTrue(Ecran.attendre(() -> Ecran.textes(racine).contains("Routeur-test")));
        assertTrue(Ecran.textes(racine).contains("7.14"));
        assertTrue(Ecran.textes(racine).contains("Lu à l'instant"));
    }

    @Test
    public void leDialogueDeProfilExigeUnNomPuisCreeLeProfil() throws Exception {
        Ecran.attendre(() -> Ecran.textes(racine).contains("Routeur-test"));
        ((View) Ecran.vue(racine, "PROFILS").getParent()).performClick();
        assertTrue(Ecran.attendre(() -> Ecran.vue(racine, "+  NOUVEAU PROFIL") != null));
        Ecran.vue(racine, "+  NOUVEAU PROFIL").performClick();
        Ecran.attendre(() -> true); // the on-show listener runs from the main looper
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The first confirm is made with an empty name: it must show a toast and leave the dialog
        // open.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Le nom est obligatoire", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        // The shared-users field starts at "1" and is set to 2, the value checked on the router.
        Ecran.vue(d.getWindow().getDecorView(), "1").setText("2");
        EditText nom = Ecran.champ(d.getWindow().getDecorView());
        nom.setText("Heure");
        // The fields after the name, in this order, take price, validity and the third value.
        // These become 500, 3h and 6h in the on-login script.
        android.view.ViewGroup champs = (android.view.ViewGroup) nom.getParent();
        ((EditText) champs.getChildAt(1)).setText("500");
        ((EditText) champs.getChildAt(2)).setText("3h");
        ((EditText) champs.getChildAt(3)).setText("6h");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Ecran.attendre(() -> "Profil créé".equals(ShadowToast.getTextOfLatestToast())));
        org.json.JSONObject profil = api.print("/ip/hotspot/user/profile/print", "?name=Heure").getJSONObject(0);
        assertEquals("2", profil.getString("shared-users"));
        // The profile's on-login script carries price 500, validity 3h and 6h between its commas.
        assertEquals(":put (\",0,500,3h,6h,,\");", profil.getString("on-login"));
    }

    @Test
    public void unCompteDesactiveSAfficheDesactiveEtProposeActiver() throws Exception {
        // u1 exists before the USERS tab is opened, so it is in the first read.
        api.ajouter("/ip/hotspot/user", Map.of("name", "u1"));
        Ecran.attendre(() -> Ecran.textes(racine).contains("Routeur-test"));
        ((View) Ecran.vue(racine, "USERS").getParent()).performClick();
        assertTrue(Ecran.attendre(() -> Ecran.vue(racine, "u1") != null));
        ((View) Ecran.vue(racine, "u1").getParent().getParent()).performClick();
        // Item 1 of the row menu disables the account. The row then shows "désactivé", and the
        // same item becomes "Activer".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(Ecran.attendre(() -> Ecran.textes(racine).contains("default  ·  désactivé")));
        ((View) Ecran.vue(racine, "u1").getParent().getParent()).performClick();
        assertEquals("Activer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1]);
    }

    @Test
    public void leFiltreDesComptesResteAfficheQuandLOngletSeRedessine() throws Exception {
        api.ajouter("/ip/hotspot/user", Map.of("name", "u1"));
        api.ajouter("/ip/hotspot/user", Map.of("name", "u2"));
        Ecran.attendre(() -> Ecran.textes(racine).contains("Routeur-test"));
        ((View) Ecran.vue(racine, "USERS").getParent()).performClick();
        assertTrue(Ecran.attendre(() -> Ecran.vue(racine, "u2") != null));
        // The filter "1" keeps only u1. After the disable redraws the tab, the field must still
        // hold "1".
        Ecran.champ(racine).setText("1");
        ((View) Ecran.vue(racine, "u1").getParent().getParent()).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(Ecran.attendre(() -> Ecran.textes(racine).contains("default  ·  désactivé")));
        assertEquals("1", Ecran.champ(racine).getText().toString());
    }

    @Test
    public void lApercuFabriqueEtPartageLePdfDuLot() throws Exception {
        // The on-login price of 500 is what makes the tile show "Jour · 500F".
        api.ajouter("/ip/hotspot/user/profile",
                Map.of("name", "Jour", "on-login", ":put (\",0,500,1d,500,,\");"));
        // Registering the first Downloads entry sends the PDF the activity writes there into the
        // pdf buffer.
        Uri uri = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(uri, pdf);
        Ecran.attendre(() -> Ecran.textes(racine).contains("Routeur-test"));
        ((View) Ecran.vue(racine, "TICKETS").getParent()).performClick();
        assertTrue(Ecran.attendre(() -> Ecran.vue(racine, "Jour · 500F") != null));
        Ecran.vue(racine, "Jour · 500F").performClick();
        Ecran.vue(racine, "+").performClick();
        Ecran.vue(racine, "GÉNÉRER LES TICKETS").performClick();
        assertTrue(Ecran.attendre(() -> Ecran.textes(racine).contains("20 ticket(s) créés · ")));
        String resultat = Ecran.textes(racine);
        // premier is the first ticket name, taken between "créés · " (8 characters) and " → ".
        String premier = resultat.substring(resultat.indexOf("créés · ") + 8, resultat.indexOf(" → "));
        Ecran.vue(racine, "VISUALISER AVANT D'IMPRIMER").performClick();
        Ecran.vue(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "FABRIQUER LE PDF").performClick();
        // With 20 tickets and 18 per sheet, the PDF needs 2 pages, which the /Count 2 check below
        // confirms.
        assertTrue(ShadowToast.getTextOfLatestToast().toString()
                .matches("tickets-bureau-\\d+\\.pdf · 18 par feuille · Téléchargements/Mikhmon"));
        Intent choix = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, choix.getAction());
        // The chooser must share the same Downloads entry that received the PDF.
        assertEquals(uri, choix.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));
        // ISO-8859-1 turns each byte into one character, so the PDF markers and text can be
        // searched as a string.
        String octets = pdf.toString("ISO-8859-1");
        assertTrue(octets.startsWith("%PDF-") && octets.endsWith("%%EOF"));
        assertTrue(octets.contains("/Count 2 ") && octets.contains("(" + premier + ") Tj"));
    }

    @Test
    public void lesPucesPassentALaLigneQuandLaRangeeEstPleine() {
        FluxLayout flux = new FluxLayout(a);
        // Three 100×40 children in a width of 250: two fit on the first row, the third wraps.
        for (int i = 0; i < 3; i++) flux.addView(new View(a), new android.view.ViewGroup.LayoutParams(100, 40));
        int ecart = Ui.dp(a, 8);
        flux.measure(View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        flux.layout(0, 0, 250, flux.getMeasuredHeight());
        // The second child starts after the first child's 100 pixels plus one gap. The third would
        // end past 250, so it starts a new row at left 0 and top 40+gap. The total height is
        // 40+gap+40.
        assertEquals(100 + ecart, flux.getChildAt(1).getLeft());
        assertEquals(0, flux.getChildAt(2).getLeft());
        assertEquals(40 + ecart, flux.getChildAt(2).getTop());
        assertEquals(80 + ecart, flux.getMeasuredHeight());
    }
}
