package tech.sysavo.mikhmon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Texts of the visible views under a root, one per line (tests and Lanceur). */
final class Textes {
    static String de(View v) {
        StringBuilder sb = new StringBuilder();
        ajouter(v, sb);
        return sb.toString();
    }

    private static void ajouter(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(t).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) ajouter(g.getChildAt(i), sb);
        }
    }
}
