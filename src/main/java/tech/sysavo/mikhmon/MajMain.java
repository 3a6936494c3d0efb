package tech.sysavo.mikhmon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Mises à jour côté interface : vérification avec dialogue, bandeau sur l'accueil et notification.
 */
public final class MajMain {

    /** Identifiant unique de la notification de mise à jour. */
    public static final int ID_NOTIFICATION = 71;

    private MajMain() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("mikhmon", Context.MODE_PRIVATE);
    }

    /** Dernière version connue (mémorisée lors d’une vérification, automatique ou manuelle). */
    public static Maj.Info derniereConnue(Context c) {
        String raw = prefs(c).getString("maj_info", "");
        if (raw.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(raw);
            Maj.Info i = new Maj.Info();
            i.code = o.optInt("code");
            i.nom = o.optString("nom");
            i.canal = o.optString("canal");
            i.url = o.optString("url");
            i.notes = o.optString("notes");
            i.date = o.optString("date");
            return i;
        } catch (Exception e) {
            return null;
        }
    }

    private static void retenir(Context c, Maj.Info info) {
        try {
            JSONObject o = new JSONObject();
            o.put("code", info.code);
            o.put("nom", info.nom);
            o.put("canal", info.canal);
            o.put("url", info.url);
            o.put("notes", info.notes);
            o.put("date", info.date);
            prefs(c).edit().putString("maj_info", o.toString()).apply();
        } catch (Exception ignore) {
        }
    }

    /** API : mémorise la dernière version vue sur le serveur (toutes versions confondues). */
    public static void retenirPublic(Context c, Maj.Info info) {
        retenir(c, info);
    }

    /** Vrai si l'utilisateur a choisi d'ignorer cette version. */
    private static boolean ignoree(Context c, Maj.Info info) {
        return prefs(c).getInt("maj_ignoree", 0) == info.code;
    }

    /** Vrai si une version plus récente, publique (long terme / public), est disponible. */
    public static boolean enRetard(Context c, Maj.Info info) {
        return info != null
                && info.code > Maj.codeInstalle(c)
                && info.estPublique();
    }

    /**
     * Interroge le serveur en arrière-plan puis affiche le résultat. Le bouton (facultatif) est
     * désactivé pendant la recherche. Si {@code manuelle} est faux, l'absence de réseau ou de
     * nouvelle version reste silencieuse.
     */
    public static void verifier(Activity a, TextView bouton, boolean manuelle) {
        if (bouton != null) {
            bouton.setEnabled(false);
            bouton.setText("RECHERCHE…");
        }
        new Thread(() -> {
            Maj.Info info = Maj.verifier();
            a.runOnUiThread(() -> {
                if (bouton != null) {
                    bouton.setEnabled(true);
                    bouton.setText("VÉRIFIER LA MISE À JOUR");
                }
                if (info == null) {
                    if (manuelle) Toast.makeText(a, "Serveur de mise à jour injoignable", Toast.LENGTH_LONG).show();
                    return;
                }
                retenir(a, info);
                if (!enRetard(a, info)) {
                    if (manuelle) new AlertDialog.Builder(a)
                            .setTitle("À jour")
                            .setMessage("Version installée : " + Maj.versionInstallee(a)
                                    + "\nDernière version publiée : " + info.nom + " (" + info.code + ")")
                            .setPositiveButton("Fermer", null).show();
                    return;
                }
                // Une version ignorée ne revient pas d'elle-même (même règle que le bandeau).
                if (!manuelle && ignoree(a, info)) return;
                new AlertDialog.Builder(a)
                        .setTitle("Mise à jour " + info.nom)
                        .setMessage(info.resume())
                        .setPositiveButton("Télécharger et installer",
                                (d, w) -> Maj.telechargerEtInstaller(a, info))
                        .setNegativeButton(manuelle ? "Plus tard" : "Ignorer cette version", (d, w) -> {
                            if (!manuelle) prefs(a).edit().putInt("maj_ignoree", info.code).apply();
                        })
                        .show();
            });
        }).start();
    }

    // ---- Bandeau sur l'accueil -----------------------------------------------------------------

    /**
     * Petit bandeau « version X disponible » qui lance la mise à jour quand on appuie dessus.
     * Null si rien à montrer.
     */
    public static View bandeau(Activity a, Maj.Info info) {
        if (!enRetard(a, info)) return null;
        // Une version ignorée ne revient pas tant qu'il n'y en a pas une encore plus récente.
        if (ignoree(a, info)) return null;

        LinearLayout b = new LinearLayout(a);
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setBackground(Ui.degrade(a, 0xFF123043, 0xFF1B2340, 18));
        int pad = Ui.dp(a, 14);
        b.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(a, 12);
        b.setLayoutParams(lp);

        TextView icone = Ui.texte(a, "↻", 20, Ui.CYAN, true);
        icone.setGravity(Gravity.CENTER);
        icone.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 34), Ui.dp(a, 34)));
        b.addView(icone);

        LinearLayout textes = new LinearLayout(a);
        textes.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tl.leftMargin = Ui.dp(a, 10);
        textes.setLayoutParams(tl);
        textes.addView(Ui.texte(a, "Version " + info.nom + " disponible", 13, Ui.BLANC, true));
        textes.addView(Ui.texte(a, Maj.viaMagasin(a)
                ? "Appuie pour ouvrir Google Play" : "Appuie pour télécharger et installer", 11, Ui.DOUX, false));
        b.addView(textes);

        TextView go = Ui.texte(a, Maj.viaMagasin(a) ? "OUVRIR PLAY" : "METTRE À JOUR", 10,
                0xFF04121A, true);
        go.setLetterSpacing(0.06f);
        go.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
        go.setBackground(Ui.degrade(a, Ui.CYAN, Ui.VIOLET, 10));
        b.addView(go);

        View.OnClickListener lancer = v -> Maj.telechargerEtInstaller(a, info);
        b.setOnClickListener(lancer);
        go.setOnClickListener(lancer);
        return b;
    }

    // ---- Notification --------------------------------------------------------------------------

    /**
     * Notifie une nouvelle version (canal MISES À JOUR), une seule fois par version.
     * Appuyer ouvre l'application.
     */
    public static void notifier(Context c, Maj.Info info) {
        if (!enRetard(c, info)) return;
        if (prefs(c).getInt("maj_notifiee", 0) == info.code) return;
        Outils.notifier(c, ID_NOTIFICATION, "Mise à jour " + info.nom,
                "Appuie pour télécharger et installer la nouvelle version.", true);
        prefs(c).edit().putInt("maj_notifiee", info.code).apply();
    }
}
