package tech.sysavo.mikhmon;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** What a screen shows, for the tests and Lanceur. */
final class Ecran {
    /** Texts of the visible views under a root, one per line. */
    static String textes(View v) {
        StringBuilder sb = new StringBuilder();
        parcourir(v, sb, null);
        return sb.toString();
    }

    /** First visible TextView under a root whose text is {@code texte}. */
    static TextView vue(View racine, String texte) {
        TextView[] t = new TextView[1];
        parcourir(racine, new StringBuilder(), v -> { if (t[0] == null && texte.contentEquals(v.getText())) t[0] = v; });
        return t[0];
    }

    /** First EditText under a root. */
    static EditText champ(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = champ(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Runs the main looper until {@code condition} holds, for up to 15 s (background threads post to it). */
    static boolean attendre(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    private static void parcourir(View v, StringBuilder sb, java.util.function.Consumer<TextView> chaque) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(t).append('\n');
            if (chaque != null) chaque.accept((TextView) v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) parcourir(g.getChildAt(i), sb, chaque);
        }
    }
}
