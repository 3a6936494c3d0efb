/*
 * Fetches a JSON list of announcements over HTTP, turns each entry into a Message and tracks which
 * ids were already acknowledged in shared preferences. lire only downloads and parses; nouveautes
 * filters its result against the stored ids and can post notifications, but marks nothing as seen.
 * Ids are recorded only through marquerVus, the COMPRIS button of carte or the buttons of
 * montrerDialogue, so an announcement keeps coming back from nouveautes until one of those runs.
 * The seen list is a single pipe-delimited string under the key annonces_vues.
 */
package tech.sysavo.mikhmon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Annonces : l'application charge un fichier JSON publié en ligne et notifie les nouvelles
 * annonces.
 *
 * Le fichier attendu :
 * { "messages": [ { "id": "cle-unique", "titre": "...", "corps": "...",
 *     "type": "urgent|info", "date": "...", "lien": "https://...", "notif": true }, ... ] }
 *
 * L'identifiant (id) sert à mémoriser les annonces déjà vues.
 */
public final class Annonces {

    /** Adresse du fichier ; la propriété système mikhmon.annonces la remplace (essais sur cette machine). */
    public static final String ADRESSE = System.getProperty("mikhmon.annonces",
        "https://annonces.example/downloads/mikhmon/annonces.json");

    /** Une annonce. */
    public static final class Message {
        /**
         * These defaults apply to any key missing from the JSON entry, except id, which lire
         * replaces with the entry's index.
         */
        public String id = "";
        public String titre = "";
        public String corps = "";
        public String type = "info";   // "urgent" | "info"
        public String date = "";       // affichage, optionnelle
        public String lien = "";       // ouvert au clic si non vide
        public boolean notif = true;   // false = pas de notification

        /**
         * Case-insensitive, so URGENT also counts; any other type, including an empty one, is
         * shown as ordinary info.
         */
        public boolean urgent() { return "urgent".equalsIgnoreCase(type); }
    }

    /**
     * Static helpers only; never instantiated.
     */
    private Annonces() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("mikhmon", Context.MODE_PRIVATE);
    }

    /** Télécharge et analyse le fichier d'annonces. En cas d'échec, renvoie ce qui a pu être lu. */
    public static List<Message> lire() {
        List<Message> out = new ArrayList<>();
        HttpURLConnection c = null;
        try {
            // Blocking network I/O: on Android this must run off the main thread, otherwise the
            // call throws and the handler below leaves the list empty.
            c = (HttpURLConnection) new URL(ADRESSE).openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            // Asks intermediate caches for a fresh copy so newly published announcements show up
            // at once.
            c.setRequestProperty("Cache-Control", "no-cache");
            // Any status other than 200 yields an empty list.
            if (c.getResponseCode() != 200) return out;
            // Octets décodés en une fois pour ne pas couper un caractère UTF-8 entre deux lectures.
            ByteArrayOutputStream octets = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) octets.write(buf, 0, n);
            }
            // A body without a messages array, or whose messages value is not an array, gives an
            // empty list; invalid JSON throws and is swallowed below.
            JSONArray msgs = new JSONObject(octets.toString("UTF-8")).optJSONArray("messages");
            if (msgs == null) return out;
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject o = msgs.optJSONObject(i);
                if (o == null) continue;
                Message m = new Message();
                // Entries without an id fall back to their position, so the third entry gets id 2;
                // reordering the file then changes which stored ids they match.
                m.id = o.optString("id", String.valueOf(i));
                m.titre = o.optString("titre", "");
                m.corps = o.optString("corps", "");
                m.type = o.optString("type", "info");
                m.date = o.optString("date", "");
                m.lien = o.optString("lien", "");
                m.notif = o.optBoolean("notif", true);
                // Entries with an empty title are dropped, so every returned Message has a title
                // to display.
                if (!m.titre.isEmpty()) out.add(m);
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.disconnect();
        }
        // Whatever was collected before a failure is returned; callers cannot tell a network error
        // from an empty file.
        return out;
    }

    // --- Annonces déjà vues ---

    private static boolean dejaVu(Context ctx, String id) {
        // Ids are stored wrapped in pipes, so matching on |id| keeps id 1 from matching inside id
        // 12.
        return prefs(ctx).getString("annonces_vues", "").contains("|" + id + "|");
    }

    private static void retenir(Context ctx, String id) {
        // Appends without checking for duplicates, so marking the same id twice stores it twice.
        String s = prefs(ctx).getString("annonces_vues", "") + "|" + id + "|";
        // Only the last 2000 characters are kept: the oldest ids fall off the front, and an id cut
        // in half there loses its leading pipe, so both count as unseen again.
        if (s.length() > 2000) s = s.substring(s.length() - 2000);
        prefs(ctx).edit().putString("annonces_vues", s).apply();
    }

    /**
     * Renvoie les annonces pas encore vues ; si demandé, notifie celles marquées notif.
     */
    public static List<Message> nouveautes(Context ctx, boolean notifier) {
        // Runs the full download on each call, so it has the same threading requirement as lire.
        List<Message> tout = lire();
        List<Message> non_vues = new ArrayList<>();
        for (Message m : tout) {
            // Seen state is only read here; nothing is recorded, so the same announcements return
            // and notify again on the next call until they are marked.
            if (dejaVu(ctx, m.id)) continue;
            non_vues.add(m);
            if (notifier && m.notif) {
                // Corps tronqué pour la notification.
                String corps = m.corps.length() > 220
                    ? m.corps.substring(0, 217) + "…" : m.corps;
                // Bodies over 220 characters are cut to 217 plus an ellipsis, 218 in all; the
                // notification id is the hash of annonce- plus the message id, so it stays the
                // same for a given announcement across calls.
                Outils.notifier(ctx, ("annonce-" + m.id).hashCode(), m.titre, corps,
                    false);
            }
        }
        return non_vues;
    }

    /** Marque des annonces comme lues. */
    public static void marquerVus(Context ctx, List<Message> messages) {
        // Records each id through retenir, one preferences write per message.
        for (Message m : messages) retenir(ctx, m.id);
    }

    // --- Affichage ---

    /** Carte d'annonce pour une page ; bouton « Compris » qui mémorise et supprime la carte. */
    public static View carte(final Activity act, final Message m) {
        final LinearLayout bloc = new LinearLayout(act);
        bloc.setOrientation(LinearLayout.VERTICAL);
        // Urgency picks both the accent color of the tag and the card's tinted background.
        int accent = m.urgent() ? Ui.ROUGE : Ui.CYAN;
        bloc.setBackground(Ui.carteAccent(act, accent == Ui.CYAN ? 0xFF22415A : 0xFF5A2A2A));
        int pad = Ui.dp(act, 14);
        bloc.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(act, 12);
        bloc.setLayoutParams(lp);

        LinearLayout tete = new LinearLayout(act);
        tete.setOrientation(LinearLayout.HORIZONTAL);
        tete.setGravity(Gravity.CENTER_VERTICAL);
        // The tag takes the remaining width by weight, pushing the optional date to the right end.
        TextView tag = Ui.texte(act, m.urgent() ? "IMPORTANT" : "MESSAGE", 9, accent, true);
        tag.setLetterSpacing(0.16f);
        tag.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tete.addView(tag);
        if (!m.date.isEmpty()) {
            tete.addView(Ui.texte(act, m.date, 9, Ui.GRIS, false));
        }
        bloc.addView(tete);

        TextView titre = Ui.texte(act, m.titre, 14, Ui.BLANC, true);
        titre.setPadding(0, Ui.dp(act, 6), 0, 0);
        bloc.addView(titre);
        if (!m.corps.isEmpty()) {
            TextView corps = Ui.texte(act, m.corps, 12, Ui.DOUX, false);
            corps.setPadding(0, Ui.dp(act, 6), 0, 0);
            bloc.addView(corps);
        }

        LinearLayout actions = new LinearLayout(act);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, Ui.dp(act, 10), 0, 0);
        if (!m.lien.isEmpty()) {
            // Dark text on the cyan-to-violet gradient chip; this button exists only when a link
            // is set.
            TextView lien = Ui.texte(act, "OUVRIR", 10, 0xFF04121A, true);
            lien.setLetterSpacing(0.08f);
            lien.setPadding(Ui.dp(act, 12), Ui.dp(act, 8),
                Ui.dp(act, 12), Ui.dp(act, 8));
            lien.setBackground(Ui.degrade(act, Ui.CYAN, Ui.VIOLET, 10));
            lien.setOnClickListener(v -> {
                // If no app can open the link, the exception is swallowed and nothing happens.
                try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m.lien))); }
                catch (Exception ignored) {}
            });
            actions.addView(lien);
        }
        TextView compris = Ui.texte(act, "COMPRIS", 10, Ui.DOUX, true);
        compris.setLetterSpacing(0.08f);
        compris.setPadding(Ui.dp(act, 12), Ui.dp(act, 8),
            Ui.dp(act, 12), Ui.dp(act, 8));
        compris.setBackground(Ui.puce(act, 0x00000000, 0xFF2A3A52));
        compris.setOnClickListener(v -> {
            // The id is stored before the card is removed, so it stays marked as seen even when
            // the card has no parent to be removed from.
            retenir(act, m.id);
            if (bloc.getParent() instanceof ViewGroup) {
                ((ViewGroup) bloc.getParent()).removeView(bloc);
            }
        });
        LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lb.leftMargin = Ui.dp(act, 8);
        compris.setLayoutParams(lb);
        actions.addView(compris);
        bloc.addView(actions);
        return bloc;
    }

    /** Affiche une annonce en dialogue ; « Compris » ou « Ouvrir » la mémorise comme vue. */
    public static void montrerDialogue(Activity act, final Message m) {
        // Only the two buttons record the id; closing the dialog with back or an outside tap
        // leaves it unseen.
        new AlertDialog.Builder(act)
            .setTitle(m.titre)
            .setMessage(m.corps)
            .setPositiveButton("Compris", (d, w) -> retenir(act, m.id))
            .setNeutralButton(m.lien.isEmpty() ? null : "Ouvrir", (d, w) -> {
                retenir(act, m.id);
                try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m.lien))); }
                catch (Exception ignored) {}
            })
            .show();
    }
}
