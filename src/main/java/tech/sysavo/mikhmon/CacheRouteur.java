/*
 * Stores and reads the last dashboard JSON for each router in a private SharedPreferences file,
 * under a key the caller gives. Each saved copy is stamped with the save time in a "quand" field,
 * which age turns into a relative French label.
 */
package tech.sysavo.mikhmon;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Dernière photo connue de chaque routeur, gardée localement et datée.
 */
public final class CacheRouteur {

    private CacheRouteur() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("mikhmon-cache", Context.MODE_PRIVATE);
    }

    /** Enregistre la photo d'un routeur avec l'heure du relevé ; renvoie la copie datée, ou null. */
    public static JSONObject enregistrer(Context c, String cle, JSONObject dashboard) {
        // The dashboard is copied through its text form so that the added "quand" field does not
        // alter the caller's object. apply writes in the background.
        if (dashboard == null) return null;
        try {
            JSONObject avecDate = new JSONObject(dashboard.toString());
            avecDate.put("quand", System.currentTimeMillis());
            prefs(c).edit().putString(cle, avecDate.toString()).apply();
            return avecDate;
        } catch (Exception ignore) {
            // échec d'écriture ignoré
            return null;
        }
    }

    /**
     * Returns null when the key was never saved or when the stored text no longer parses.
     */
    public static JSONObject lire(Context c, String cle) {
        try {
            String texte = prefs(c).getString(cle, null);
            return texte == null ? null : new JSONObject(texte);
        } catch (Exception e) {
            return null;
        }
    }

    /** "il y a 12 min" — ou "" si jamais relevé avec une date. */
    public static String age(JSONObject dashboard) {
        if (dashboard == null) return "";
        long quand = dashboard.optLong("quand", 0);
        if (quand == 0) return "";
        // Counts whole minutes since the stamp, floored at zero if the clock has moved back. For
        // example, 150 min gives h = 2 and "il y a 2 h", while 3000 min gives h = 50, j = 2 and
        // "il y a 2 jours".
        long min = Math.max(0, (System.currentTimeMillis() - quand) / 60000);
        if (min < 1) return "\u00e0 l'instant";
        if (min < 60) return "il y a " + min + " min";
        long h = min / 60;
        if (h < 24) return "il y a " + h + " h";
        long j = h / 24;
        return "il y a " + j + " jour" + (j > 1 ? "s" : "");
    }
}
