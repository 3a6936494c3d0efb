/*
 * Holds the values captured when a router dialog is built and, when the dialog is shown, passes
 * all of them with the shown dialog to RouteurActivity.auAffichageDialogue. The class keeps no
 * logic of its own: it exists to carry these references until the show event.
 */
package tech.sysavo.mikhmon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

public final class RouteurShowListener implements DialogInterface.OnShowListener {
    public final RouteurActivity activity;
    public final AlertDialog dialog;
    public final EditText champNom;
    public final boolean nouveau;
    public final String ancienNom;
    public final EditText champPrix;
    public final EditText champTemps;
    public final EditText champVal;
    public final EditText champShar;
    public final EditText champRate;
    public final JSONObject original;

    /**
     * Stores every argument unchanged; the order here must match the parameter order of
     * auAffichageDialogue.
     */
    public RouteurShowListener(
            RouteurActivity activity,
            AlertDialog dialog,
            EditText champNom,
            boolean nouveau,
            String ancienNom,
            EditText champPrix,
            EditText champTemps,
            EditText champVal,
            EditText champShar,
            EditText champRate,
            JSONObject original) {
        this.activity = activity;
        this.dialog = dialog;
        this.champNom = champNom;
        this.nouveau = nouveau;
        this.ancienNom = ancienNom;
        this.champPrix = champPrix;
        this.champTemps = champTemps;
        this.champVal = champVal;
        this.champShar = champShar;
        this.champRate = champRate;
        this.original = original;
    }

    @Override
    public final void onShow(DialogInterface di) {
        // Passes the dialog interface that fired the event as the last argument, after the stored
        // dialog.
        RouteurActivity.auAffichageDialogue(
                this.activity, this.dialog, this.champNom, this.nouveau, this.ancienNom,
                this.champPrix, this.champTemps, this.champVal, this.champShar, this.champRate,
                this.original, di);
    }
}
