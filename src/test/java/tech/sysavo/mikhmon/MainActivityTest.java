/*
 * Drives MainActivity under Robolectric, with router lists written straight into the "ajoutes"
 * preference. The tests read what the list area R.id.zone shows. They cover listing, a search that
 * filters without losing focus, and an edit and a delete that still apply when the list is
 * reloaded between opening a dialog and confirming it. The last test checks that SessionService
 * leaves nothing scheduled on the main looper after it is destroyed.
 */
package tech.sysavo.mikhmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One router in the JSON form in which the list is stored.
     */
    private static final String BUREAU = "{\"nom\":\"Bureau\",\"hote\":\"127.0.0.1\",\"port\":8728,"
            + "\"utilisateur\":\"admin\",\"motdepasse\":\"\"}";

    /**
     * commit writes before the activity is built. The context is returned so a test can read the
     * preferences again later.
     */
    private static Context enregistrer(String routeurs) {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("mikhmon", Context.MODE_PRIVATE).edit().putString("ajoutes", routeurs).commit();
        return c;
    }

    @Test
    public void listeLesRouteursEnregistres() {
        enregistrer("[" + BUREAU + "]");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Mikhmon", ((TextView) a.findViewById(R.id.titre)).getText().toString());
        assertTrue(Ecran.textes(a.findViewById(R.id.zone)).contains("Bureau"));
    }

    @Test
    public void laRechercheFiltreSansPerdreLeFocus() {
        // The second entry has only a name and a host. The search "mai" must then show Maison and
        // hide Bureau.
        enregistrer("[" + BUREAU + ",{\"nom\":\"Maison\",\"hote\":\"10.0.0.1\"}]");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText recherche = Ecran.champ(a.findViewById(R.id.zone));
        recherche.requestFocus();
        recherche.setText("mai");
        // Focus must survive the redraw of the filtered list, so the search field is not replaced
        // while typing.
        assertTrue(recherche.hasFocus());
        assertTrue(Ecran.textes(a.findViewById(R.id.zone)).contains("Maison"));
        assertFalse(Ecran.textes(a.findViewById(R.id.zone)).contains("Bureau"));
    }

    @Test
    public void lEditionEtLaSuppressionValentMemeSiLaListeEstRelueEntreTemps() throws Exception {
        Context c = enregistrer("[" + BUREAU + "]");
        ActivityController<MainActivity> ecran = Robolectric.buildActivity(MainActivity.class).setup();
        ((View) Ecran.vue(ecran.get().findViewById(R.id.zone), "Bureau").getParent().getParent()).performLongClick();
        // Item 1 of the long-click menu opens the edit form. The row is the grandparent of its
        // name text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog formulaire = ShadowAlertDialog.getLatestAlertDialog();
        Ecran.champ(formulaire.getWindow().getDecorView()).setText("Siège");
        // The phone joined another network meanwhile: the return to the screen reloads the list.
        ReflectionHelpers.setField(ecran.get(), "empreinteReseau", "autre réseau");
        ecran.pause().resume();
        // Confirming after the reload must still update the entry, renaming Bureau to Siège.
        formulaire.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits because the save may finish off the main thread.
        assertTrue(Ecran.attendre(() -> c.getSharedPreferences("mikhmon", Context.MODE_PRIVATE)
                .getString("ajoutes", "").contains("Siège")));
        assertTrue(Ecran.textes(ecran.get().findViewById(R.id.zone)).contains("Siège"));

        ((View) Ecran.vue(ecran.get().findViewById(R.id.zone), "Siège").getParent().getParent()).performLongClick();
        // Item 3 of the same menu asks to delete. Its confirmation is again clicked only after
        // another reload.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AlertDialog suppression = ShadowAlertDialog.getLatestAlertDialog();
        ReflectionHelpers.setField(ecran.get(), "empreinteReseau", "encore un autre");
        ecran.pause().resume();
        suppression.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list holds one router, so a delete that applies leaves "[]".
        assertTrue(Ecran.attendre(() -> "[]".equals(c.getSharedPreferences("mikhmon", Context.MODE_PRIVATE)
                .getString("ajoutes", ""))));
    }

    @Test
    public void leServiceDeSessionArreteSaVeilleALArret() {
        Robolectric.buildService(SessionService.class).create().startCommand(0, 1).destroy();
        // Duration.ZERO means the main looper has no pending task left after destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
