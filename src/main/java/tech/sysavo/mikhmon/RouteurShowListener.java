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
    public final EditText field;
    public final boolean flag;
    public final String value;
    public final EditText field1;
    public final EditText field2;
    public final EditText field3;
    public final EditText field4;
    public final EditText field5;
    public final JSONObject object;

    /**
     * Stores every argument unchanged; the order here must match the parameter order of
     * auAffichageDialogue.
     */
    public RouteurShowListener(
            RouteurActivity activity,
            AlertDialog dialog,
            EditText field,
            boolean flag,
            String value,
            EditText field1,
            EditText field2,
            EditText field3,
            EditText field4,
            EditText field5,
            JSONObject object) {
        this.activity = activity;
        this.dialog = dialog;
        this.field = field;
        this.flag = flag;
        this.value = value;
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.field4 = field4;
        this.field5 = field5;
        this.object = object;
    }

    @Override
    public final void onShow(DialogInterface di) {
        // Passes the dialog interface that fired the event as the last argument, after the stored
        // dialog.
        RouteurActivity.auAffichageDialogue(
                this.activity, this.dialog, this.field, this.flag, this.value,
                this.field1, this.field2, this.field3, this.field4, this.field5,
                this.object, di);
    }
}
