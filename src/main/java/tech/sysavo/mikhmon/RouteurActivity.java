/*
 * One activity manages a single router through its API. The intent extras supply the host, port
 * and credentials, which build one MikhmonApi that every tab shares. Each tab or sub-screen
 * empties the scrolling `contenu` column, shows the veil, reads from the router on a new thread
 * and rebuilds its views inside runOnUiThread, so network calls stay off the UI thread and views
 * are only touched on it. Writes such as profiles, accounts, bindings and deletions follow the
 * same pattern and end by redrawing the tab. Preferences in the "mikhmon" file keep the per-router
 * edition choice, sheet density, recent distributors, code ownership and offer counters between
 * launches.
 */
package tech.sysavo.mikhmon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State lives in fields rather than being passed around. `ongletActif` and `sousEcran` decide what
 * the back arrows do. `profils` is refreshed by the profile and ticket tabs and read again when a
 * preview is built. `derniersCodes` survives tab switches, so a batch can be previewed later. UI
 * fields are updated inside runOnUiThread, except `profils`, which the reading threads assign
 * directly.
 */
public class RouteurActivity extends Activity {

    /**
     * Copied from the intent in onCreate. nom, utilisateur and motdepasse get fallbacks when the
     * extra is missing, but hote has none and is used as received.
     */
    private String nom, hote, utilisateur, motdepasse;
    private int port;
    /**
     * Built once in onCreate from the four connection values and used by every read and write of
     * the screen, from several threads at once; lireInstantane alone submits five calls in
     * parallel.
     */
    private MikhmonApi api;

    /**
     * Stacks the scroll view under the veil, so the veil covers only the content area below the
     * header and the tab bar.
     */
    private FrameLayout cadre;
    /**
     * Body of the current tab or sub-screen. afficherOnglet and ouvrirSousEcran empty it before
     * rebuilding, and rafraichirFeuille searches it by view tag.
     */
    private LinearLayout contenu;
    /**
     * Holds one child per tab: a vertical layout whose child 0 is the label and child 1 the
     * underline. rafraichirOnglets depends on that order.
     */
    private LinearLayout barreOnglets;

    /**
     * The order must match the switch in afficherOnglet: index 0 is the overview, 1 profiles, 2
     * tickets, 3 users, and any other index the PLUS menu.
     */
    private static final String[] ONGLETS = {"APERÇU", "PROFILS", "TICKETS", "USERS", "PLUS"};
    /**
     * Index of the selected tab. It is kept while a sub-screen is open, so the back arrows return
     * to the same tab.
     */
    private int ongletActif = 0;

    /** Un sous-écran est ouvert : le retour le referme au lieu de quitter l'écran. */
    private boolean sousEcran = false;

    // Profils lus sur le routeur, réutilisés par l'onglet tickets.
    private JSONArray profils = new JSONArray();
    /**
     * Name of the profile picked in the tickets tab. Empty means none is picked, which
     * lancerTirage refuses. editerUser uses it as the default profile of a new account.
     */
    private String profilChoisi = "";

    // Vue de l'onglet USERS : true = lots de tickets, false = comptes un par un.
    private boolean vueLots = false;
    /**
     * Full comment labels, each starting with "MUU ", of the lots ticked in the lot view. The
     * LinkedHashSet keeps the order of ticking and ignores a second add of the same label.
     */
    private final java.util.Set<String> lotsChoisis = new java.util.LinkedHashSet<>();

    // Édition Mikhmon du routeur, détectée d'après la version RouterOS.
    private String edition = "";
    /**
     * Header chip showing "V3", "V7+", or "…" while the version is being read. It is null until
     * entete has run, which appliquerEdition checks before writing to it.
     */
    private TextView chipEdition;

    /**
     * Status line under the generate button, recreated each time the tickets tab is built.
     * lancerTirage writes progress, errors and the created code range to it.
     */
    private TextView ligneResultat;
    /**
     * Session duration field of the tickets tab. It is null until that tab is first built, which
     * montrerApercu, lancerTirage and puceProfil check.
     */
    private EditText champSession;

    /**
     * Builds the whole screen once: header, tab bar, then a frame that takes all the remaining
     * height. The order matters: contenu and the veil must exist before afficherOnglet(0) fills
     * the first tab and calls montrerAttente, and entete must have created chipEdition before the
     * edition read can update it.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);

        nom         = getIntent().getStringExtra("nom");
        hote        = getIntent().getStringExtra("hote");
        port        = getIntent().getIntExtra("port", 8728);
        utilisateur = getIntent().getStringExtra("utilisateur");
        motdepasse  = getIntent().getStringExtra("motdepasse");

        // These fallbacks keep later string building and the API constructor from receiving null
        // for the display name and credentials.
        if (nom == null) nom = "Routeur";
        if (utilisateur == null) utilisateur = "admin";
        if (motdepasse == null) motdepasse = "";

        api = new MikhmonApi(hote, port, utilisateur, motdepasse);

        // Nombre de tickets par feuille, retenu d'une ouverture à l'autre.
        parFeuille = getSharedPreferences("mikhmon", android.content.Context.MODE_PRIVATE)
                .getInt("par_feuille", 18);

        LinearLayout racine = new LinearLayout(this);
        racine.setOrientation(LinearLayout.VERTICAL);
        racine.setBackgroundColor(Ui.FOND);
        // Lets the root layout keep its content clear of system bars such as the status bar.
        racine.setFitsSystemWindows(true);
        setContentView(racine);

        racine.addView(entete());
        racine.addView(barreDOnglets());

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        contenu = new LinearLayout(this);
        contenu.setOrientation(LinearLayout.VERTICAL);
        contenu.setPadding(Ui.dp(this,18), 0, Ui.dp(this,18), Ui.dp(this,30));
        scroll.addView(contenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Le contenu est recouvert d'un voile dès qu'une lecture ou une écriture est en cours :
        // l'utilisateur ne peut pas relancer une action déjà partie.
        cadre = new FrameLayout(this);
        cadre.addView(scroll,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        cadre.addView(construireVoile(),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        // A height of 0 with weight 1 gives the frame all the height left under the header and the
        // tab bar, so the scroll view and the veil fill the rest of the screen.
        racine.addView(cadre, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The screen always opens on the overview tab, which also starts the first full read of
        // the router.
        afficherOnglet(0);
        // The edition is read on its own thread, separately from the overview snapshot, and only
        // updates the header chip.
        lireEdition();
    }

    /** Une entrée par routeur et non globale. */
    private String cleEdition() { return "edition_" + hote.replaceAll("[^A-Za-z0-9]", "_") + "_" + port; }

    /**
     * Returns the stored choice for this router: "auto", "v3" or "v7". It is "auto" when nothing
     * was saved yet.
     */
    private String choixEdition() {
        return getSharedPreferences("mikhmon", android.content.Context.MODE_PRIVATE)
                .getString(cleEdition(), "auto");
    }

    /** Lit la version du routeur et bascule l'écran sur l'édition correspondante, sauf imposé. */
    private void lireEdition() {
        // A forced choice skips the network: "v7" shows V7+ and any other non-auto value shows V3.
        String choix = choixEdition();
        if (!"auto".equals(choix)) {
            appliquerEdition("v7".equals(choix) ? "V7+" : "V3", false);
            return;
        }
        // On any failure, version stays null and the UI callback does nothing, so the chip keeps
        // its previous text ("…" at start).
        new Thread(() -> {
            String version = null;
            try {
                JSONArray r = api.print("/system/resource/print");
                // An empty result array also leaves version null. A row without a version field
                // gives "", which editionDe maps to V7+.
                if (r.length() > 0) version = r.getJSONObject(0).optString("version", "");
            } catch (Exception e) {}
            final String v = version;
            // An edition forced meanwhile wins over this late answer.
            runOnUiThread(() -> { if (v != null && "auto".equals(choixEdition())) appliquerEdition(editionDe(v), true); });
        }).start();
    }

    /**
     * @param v version RouterOS, ex « 7.18 » ou « 6.49.16 »
     * @return « V3 » en dessous de RouterOS 7, « V7+ » sinon ou sans numéro lisible
     */
    static String editionDe(String v) {
        // Takes the first run of digits as the major number. For "6.49.16" the digits collect "6",
        // the dot stops the scan, and 6 < 7 gives V3. For "7.18" the result is 7, so V7+. Leading
        // non-digits are skipped, so "v6.1" still yields 6.
        int majeur = 0;
        String s = v == null ? "" : v.trim();
        StringBuilder n = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) n.append(c); else if (n.length() > 0) break;
        }
        // A null, empty or digit-free version lands on V7+.
        if (n.length() == 0) return "V7+";
        majeur = Integer.parseInt(n.toString());
        return majeur < 7 ? "V3" : "V7+";
    }

    /**
     * Records the edition and shows it on the chip when the header exists.
     */
    private void appliquerEdition(String e, boolean auto) {
        edition = e;
        if (chipEdition != null) chipEdition.setText(e);
    }

    private void choisirEdition() {
        String[] labels = {"Automatique (d'après le routeur)", "Mikhmon V3 (RouterOS 6)",
                           "Mikhmon V7+ (RouterOS 7 et au-delà)"};
        String actuel = choixEdition();
        // Maps the stored value to the checked row: v3 is row 1, v7 row 2, anything else row 0
        // (automatic).
        int pos = "v3".equals(actuel) ? 1 : "v7".equals(actuel) ? 2 : 0;
        new AlertDialog.Builder(this).setTitle("Édition Mikhmon")
                .setSingleChoiceItems(labels, pos, (d, i) -> {
                    String c = i == 1 ? "v3" : i == 2 ? "v7" : "auto";
                    // The choice is saved for this router before it is acted on, so the next
                    // opening of this router starts from it. Automatic shows "…" and reads the
                    // version again; a fixed choice applies at once.
                    getSharedPreferences("mikhmon", android.content.Context.MODE_PRIVATE)
                            .edit().putString(cleEdition(), c).apply();
                    d.dismiss();
                    if ("auto".equals(c)) { chipEdition.setText("…"); lireEdition(); }
                    else appliquerEdition(i == 1 ? "V3" : "V7+", false);
                })
                .setNegativeButton("Fermer", null).show();
    }

    // --- attente : toute lecture ou écriture verrouille l'écran jusqu'à avoir la réponse ---

    private LinearLayout voile;
    /**
     * Label under the spinner, replaced by each montrerAttente call.
     */
    private TextView voileTexte;

    /**
     * Builds the full-size veil once. It starts GONE and becomes visible only through
     * montrerAttente.
     */
    private View construireVoile() {
        voile = new LinearLayout(this);
        voile.setOrientation(LinearLayout.VERTICAL);
        voile.setGravity(Gravity.CENTER);
        voile.setBackgroundColor(0xE6050A12);
        voile.setVisibility(View.GONE);
        // Voile cliquable : les touches ne traversent pas jusqu'à l'écran du dessous.
        voile.setClickable(true);

        ProgressBar spin = new ProgressBar(this);
        spin.setIndeterminate(true);
        spin.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(Ui.CYAN));
        voile.addView(spin, new LinearLayout.LayoutParams(Ui.dp(this,54), Ui.dp(this,54)));

        voileTexte = Ui.texte(this, "Lecture du routeur…", 13, Ui.DOUX, false);
        voileTexte.setPadding(0, Ui.dp(this,14), 0, 0);
        voile.addView(voileTexte);
        return voile;
    }

    /**
     * Restarts the fade from alpha 0 on every call, even when the veil is already up, and reaches
     * full opacity in 160 ms. It returns quietly if called before construireVoile.
     */
    private void montrerAttente(String texte) {
        if (voile == null) return;
        voileTexte.setText(texte);
        voile.setAlpha(0f);
        voile.setVisibility(View.VISIBLE);
        voile.animate().alpha(1f).setDuration(160).start();
    }

    /**
     * Does nothing when the veil is already hidden, so failure paths can call it unconditionally.
     * The view becomes GONE only at the end of the 160 ms fade.
     */
    private void cacherAttente() {
        if (voile == null || voile.getVisibility() != View.VISIBLE) return;
        voile.animate().alpha(0f).setDuration(160).withEndAction(
                () -> voile.setVisibility(View.GONE)).start();
    }

    /**
     * Header row: back arrow, avatar, name with host:port and the edition chip, then a TESTER
     * button. The back arrow closes an open sub-screen first and finishes the activity only when
     * none is open.
     */
    private View entete() {
        LinearLayout h = new LinearLayout(this);
        h.setOrientation(LinearLayout.VERTICAL);
        h.setBackground(Ui.degrade(this, Ui.FOND_HAUT, Ui.FOND, 0));
        int p = Ui.dp(this,18);
        h.setPadding(p, Ui.dp(this,14), p, Ui.dp(this,12));

        LinearLayout ligne = new LinearLayout(this);
        ligne.setOrientation(LinearLayout.HORIZONTAL);
        ligne.setGravity(Gravity.CENTER_VERTICAL);

        TextView retour = Ui.texte(this, "‹", 30, Ui.BLANC, true);
        retour.setGravity(Gravity.CENTER);
        retour.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this,36), Ui.dp(this,40)));
        retour.setOnClickListener(v -> {
            // En sous-écran, le retour referme le sous-écran au lieu de fermer l'écran.
            if (sousEcran) { sousEcran = false; afficherOnglet(ongletActif); }
            else finish();
        });
        ligne.addView(retour);

        ligne.addView(Ui.avatar(this, nom, 44));

        LinearLayout bloc = new LinearLayout(this);
        bloc.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = Ui.dp(this,12);
        bloc.setLayoutParams(lp);

        bloc.addView(Ui.texte(this, nom, 18, Ui.BLANC, true));

        TextView adresse = Ui.texte(this, hote + ":" + port, 11, Ui.DOUX, false);
        adresse.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        adresse.setPadding(0, Ui.dp(this,3), 0, 0);
        bloc.addView(adresse);

        // Édition du routeur : puce cliquable, « V3 » ou « V7+ ».
        chipEdition = Ui.texte(this, "…", 9, Ui.CYAN, true);
        chipEdition.setLetterSpacing(0.1f);
        chipEdition.setBackground(Ui.puce(this, 0x2222D3EE, 0));
        chipEdition.setPadding(Ui.dp(this,8), Ui.dp(this,3), Ui.dp(this,8), Ui.dp(this,3));
        LinearLayout.LayoutParams pcp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pcp.topMargin = Ui.dp(this,5);
        chipEdition.setLayoutParams(pcp);
        // Touching the chip opens choisirEdition, which can force V3 or V7+ or go back to
        // automatic detection.
        chipEdition.setOnClickListener(v -> choisirEdition());
        bloc.addView(chipEdition);

        ligne.addView(bloc);

        TextView btnTester = Ui.boutonFantome(this, "TESTER");
        // TESTER only measures reachability through Natif.ping; it does not log in through the
        // API.
        btnTester.setOnClickListener(v -> testerLiaison());
        ligne.addView(btnTester);

        h.addView(ligne);
        return h;
    }

    /**
     * Each tab gets equal width through weight 1. The click clears sousEcran before switching, so
     * an open sub-screen never survives a tab change.
     */
    private View barreDOnglets() {
        barreOnglets = new LinearLayout(this);
        barreOnglets.setOrientation(LinearLayout.HORIZONTAL);
        int p = Ui.dp(this,8);
        barreOnglets.setPadding(p, 0, p, 0);
        for (int i = 0; i < ONGLETS.length; i++) {
            LinearLayout onglet = new LinearLayout(this);
            onglet.setOrientation(LinearLayout.VERTICAL);
            onglet.setGravity(Gravity.CENTER);
            onglet.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView t = Ui.texte(this, ONGLETS[i], 10, Ui.DOUX, true);
            t.setLetterSpacing(0.10f);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, Ui.dp(this,12), 0, Ui.dp(this,8));
            onglet.addView(t);

            View trait = new View(this);
            trait.setBackground(soulignement());
            trait.setVisibility(View.GONE);
            trait.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this,26), Ui.dp(this,2)));
            onglet.addView(trait);

            // Copies the loop counter because the lambda needs an effectively final value.
            final int idx = i;
            onglet.setOnClickListener(v -> { sousEcran = false; afficherOnglet(idx); });
            barreOnglets.addView(onglet);
        }
        // Initial styling before any tab is shown; ongletActif is still 0 at that point.
        rafraichirOnglets();
        return barreOnglets;
    }

    /**
     * While a sub-screen is open, no tab is drawn as active. The highlight returns only when the
     * user goes back.
     */
    private void rafraichirOnglets() {
        for (int i = 0; i < barreOnglets.getChildCount(); i++) {
            LinearLayout onglet = (LinearLayout) barreOnglets.getChildAt(i);
            boolean actif = (i == ongletActif) && !sousEcran;
            ((TextView) onglet.getChildAt(0)).setTextColor(actif ? Ui.CYAN : Ui.GRIS);
            onglet.getChildAt(1).setVisibility(actif ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Gradient pill used as the underline of the active tab. Its height is 2 dp and its width
     * comes from the layout params of each underline view.
     */
    private Drawable soulignement() {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Ui.CYAN, Ui.VIOLET});
        g.setCornerRadius(Ui.dp(this,99));
        g.setSize(0, Ui.dp(this,2));
        return g;
    }

    /**
     * Single entry point for drawing a tab. It records the tab, clears sousEcran, restyles the bar
     * and empties contenu before the tab builder adds its views.
     */
    private void afficherOnglet(int idx) {
        ongletActif = idx;
        sousEcran = false;
        rafraichirOnglets();
        contenu.removeAllViews();
        switch (idx) {
            case 0 -> ongletApercu();
            case 1 -> ongletProfils();
            case 2 -> ongletTickets();
            case 3 -> ongletUsers();
            default -> ongletPlus();
        }
    }

    // ====================== APERÇU =========================

    /** Lecture complète du routeur, exécutée sur un fil d'arrière-plan. */
    private JSONObject lireInstantane() {
        // Five reads run in parallel on a five-thread pool, one per router path. Their results are
        // then collected one after another.
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(5);
        JSONObject s = new JSONObject();
        // Une lecture ratée n'est jamais « vide » : on le signale, sinon « zéro compte » et
        // « connexion refusée » seraient impossibles à distinguer à l'écran.
        StringBuilder erreurs = new StringBuilder();
        try {
            var cRes = pool.submit(() -> api.print("/system/resource/print"));
            var cIdent = pool.submit(() -> api.print("/system/identity/print"));
            var cUsers = pool.submit(() -> api.print("/ip/hotspot/user/print"));
            var cProfils = pool.submit(() -> api.print("/ip/hotspot/user/profile/print"));
            var cActifs = pool.submit(() -> api.print("/ip/hotspot/active/print"));

            // Each prendre waits up to 30 s on its own, so one hung read does not void the others.
            // A failure adds its label to erreurs and yields null.
            JSONArray res = prendre(cRes, erreurs, "ressource");
            JSONArray ident = prendre(cIdent, erreurs, "identité");
            JSONArray users = prendre(cUsers, erreurs, "comptes");
            JSONArray profils = prendre(cProfils, erreurs, "profils");
            JSONArray actifs = prendre(cActifs, erreurs, "actifs");

            // The resource row is the first element. When it is missing, an empty object lets
            // every optString below fall back to "—", or to "0" for cpu-load.
            JSONObject r = (res != null && res.length() > 0) ? res.getJSONObject(0) : new JSONObject();
            // ok depends only on the resource read. Identity, accounts, profiles and actives can
            // fail while ok stays true.
            s.put("ok", res != null);
            s.put("identite", ident != null && ident.length() > 0 ? ident.getJSONObject(0).optString("name", nom) : nom);
            s.put("version", r.optString("version", "—"));
            s.put("board", r.optString("board-name", "—"));
            s.put("uptime", r.optString("uptime", "—"));
            // -1 marks a failed list read, so dessinerApercu shows "—" instead of a misleading 0.
            s.put("comptes", users == null ? -1 : users.length());
            s.put("profils", profils == null ? -1 : profils.length());
            s.put("actifs", actifs == null ? -1 : actifs.length());
            s.put("cpu", r.optString("cpu", "—"));
            s.put("cpuLoad", r.optString("cpu-load", "0"));
            s.put("memoire", r.optString("free-memory", "—"));
            s.put("espace", r.optString("free-hdd-space", "—"));
            s.put("erreurs", erreurs.toString());
        } catch (Exception e) {
            try { s.put("ok", false); s.put("erreurs", String.valueOf(e.getMessage())); } catch (Exception ignored) {}
        } finally {
            // shutdownNow interrupts any read still running after a timeout, so the pool's threads
            // are not left waiting once the snapshot is returned.
            pool.shutdownNow();
        }
        return s;
    }

    private JSONArray prendre(java.util.concurrent.Future<JSONArray> f, StringBuilder erreurs, String quoi) {
        try { return f.get(30, java.util.concurrent.TimeUnit.SECONDS); }
        catch (Exception e) {
            if (erreurs.length() > 0) erreurs.append(", ");
            erreurs.append(quoi);
            return null;
        }
    }

    /** Explique pourquoi le routeur ne répond pas, d'après son adresse et celle du téléphone. */
    private String diagnostic() {
        String h = hote == null ? "" : hote.trim();
        boolean priveEtranger = !h.matches("^(10\\..*|192\\.168\\..*|172\\.(1[6-9]|2[0-9]|3[01])\\..*|127\\..*|20\\.20\\..*)");
        if (priveEtranger)
            return "aucune réponse de " + hote + ":" + port + " — accès distant coupé ou port fermé chez le fournisseur.";
        // An empty result from monAdresse means the phone has no usable IPv4 address and leads to
        // the no-network message.
        String moi = monAdresse();
        // A host without a dot keeps the whole string as its network, so the prefix test only
        // passes if the phone address starts with that string and a dot.
        String reseau = h.contains(".") ? h.substring(0, h.lastIndexOf('.')) : h;
        if (moi.isEmpty()) return hote + " est une adresse locale et ton téléphone n'est sur aucun Wi-Fi.";
        if (!moi.startsWith(reseau + "."))
            return hote + " est une adresse locale ; ton téléphone est en " + moi
                    + ". Connecte-le au Wi-Fi du site, ou déclare l'accès distant.";
        return "ton téléphone est bien en " + moi + " mais le routeur ne répond pas sur le port "
                + port + " : service API coupé ou pare-feu.";
    }

    /** Meilleure adresse IPv4 utilisable du téléphone, ou "" s'il est hors réseau. */
    private static String monAdresse() {
        // Walks every interface that is up and not loopback. The first site-local IPv4 address
        // (10/8, 172.16/12, 192.168/16) is returned at once. Other IPv4 addresses that are not
        // link-local are kept as a fallback, the last one seen winning. Any exception ends the
        // walk and returns whatever fallback was found so far.
        String secours = "";
        try {
            java.util.Enumeration<java.net.NetworkInterface> en = java.net.NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                java.net.NetworkInterface ni = en.nextElement();
                if (!ni.isUp() || ni.isLoopback()) continue;
                java.util.Enumeration<java.net.InetAddress> ad = ni.getInetAddresses();
                while (ad.hasMoreElements()) {
                    java.net.InetAddress a = ad.nextElement();
                    if (!(a instanceof java.net.Inet4Address) || a.isLoopbackAddress()) continue;
                    if (a.isSiteLocalAddress()) return a.getHostAddress();
                    if (!a.isLinkLocalAddress()) secours = a.getHostAddress();
                }
            }
        } catch (Exception e) {}
        return secours;
    }

    /**
     * Paints cached data first, then refreshes in the background. On success the snapshot is saved
     * and the offer banner may be prepended. On failure with a cache, the cached figures stay and
     * a diagnostic line is added. On failure without a cache, a diagnostic and a retry button are
     * shown.
     */
    private void ongletApercu() {
        contenu.addView(Ui.section(this, "Ressources"));

        LinearLayout zone = new LinearLayout(this);
        zone.setOrientation(LinearLayout.VERTICAL);
        contenu.addView(zone);

        // The cache key is host:port, so the same router reached on two ports is cached as two
        // entries.
        final String cle = hote + ":" + port;
        // On affiche d'abord le dernier instantané connu, puis on rafraîchit.
        JSONObject cache = CacheRouteur.lire(this, cle);
        // Captured before the thread starts, so the failure branch knows whether a cached snapshot
        // is on screen and can redraw it.
        boolean eCache = cache != null;
        if (cache != null) dessinerApercu(zone, cache, true);
        else zone.addView(chargement("Lecture du routeur…"));
        montrerAttente("Lecture du routeur…");

        // Start time of the read. Its duration feeds proposerOffre and the banner title.
        final long t0 = System.currentTimeMillis();
        new Thread(() -> {
            JSONObject s = lireInstantane();
            long duree = System.currentTimeMillis() - t0;
            runOnUiThread(() -> {
                cacherAttente();
                // The placeholder or the cached tiles are removed before the outcome is drawn.
                zone.removeAllViews();
                if (s.optBoolean("ok")) {
                    // Only a snapshot with ok true is cached, so a later failure never replaces
                    // good figures with empty ones.
                    // The saved copy carries the "quand" stamp that the note's age reads.
                    JSONObject enregistre = CacheRouteur.enregistrer(this, cle, s);
                    if (proposerOffre(duree)) {
                        zone.addView(bandeauOffre(duree));
                        zone.addView(Ui.espace(this, 10));
                    }
                    dessinerApercu(zone, enregistre != null ? enregistre : s, false);
                } else if (eCache) {
                    // Routeur injoignable : on garde les données en cache, marquées comme telles.
                    dessinerApercu(zone, cache, true);
                    TextView hors = Ui.texte(this, "Routeur injoignable — "
                            + diagnostic(), 11, Ui.ROUGE, false);
                    zone.addView(hors);
                } else {
                    zone.addView(message("Lecture impossible : " + diagnostic(), Ui.ROUGE));
                    TextView reessayer = Ui.boutonFantome(this, "RÉESSAYER");
                    // Retry rebuilds the whole tab, which reads the cache again and starts a new
                    // thread.
                    reessayer.setOnClickListener(v -> { contenu.removeAllViews(); ongletApercu(); });
                    zone.addView(reessayer);
                }
            });
        }).start();

        // The Accès card and the refresh button are added right away, below the zone, so they are
        // visible while the read is in flight.
        contenu.addView(Ui.section(this, "Accès"));
        LinearLayout acces = carte();
        acces.addView(paire("Hôte", hote + ":" + port));
        acces.addView(paire("Utilisateur", utilisateur));
        // Local versus remote comes from estLocal's prefix test on the host string.
        acces.addView(paire("Type", estLocal() ? "réseau local" : "accès distant"));
        contenu.addView(acces);

        TextView rafraichir = Ui.boutonFantome(this, "ACTUALISER");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this,16);
        rafraichir.setLayoutParams(lp);
        // ACTUALISER redraws tab 0, which starts a new read and shows the veil again.
        rafraichir.setOnClickListener(v -> afficherOnglet(0));
        contenu.addView(rafraichir);
    }

    /**
     * Draws the same tiles for cached and fresh snapshots; counters below zero, left by failed
     * reads, show as "—". The note uses CacheRouteur.age to state how old the snapshot is.
     */
    private void dessinerApercu(LinearLayout zone, JSONObject s, boolean enCache) {
        zone.addView(grille2("IDENTITÉ", s.optString("identite", nom),
                "VERSION", s.optString("version", "—")));
        zone.addView(Ui.espace(this, 10));
        zone.addView(grille2("MODÈLE", s.optString("board", "—"),
                "UPTIME", s.optString("uptime", "—")));
        zone.addView(Ui.espace(this, 10));
        int comptes = s.optInt("comptes", -1), profils = s.optInt("profils", -1), actifs = s.optInt("actifs", -1);
        zone.addView(grille3("COMPTES", comptes < 0 ? "—" : String.valueOf(comptes),
                "PROFILS", profils < 0 ? "—" : String.valueOf(profils),
                "ACTIFS", actifs < 0 ? "—" : String.valueOf(actifs)));
        zone.addView(Ui.espace(this, 10));
        zone.addView(grille2("PROCESSEUR", s.optString("cpu", "—"),
                "CHARGE CPU", s.optString("cpuLoad", "0") + " %"));
        zone.addView(Ui.espace(this, 10));
        zone.addView(grille2("MÉMOIRE LIBRE", s.optString("memoire", "—"),
                "ESPACE LIBRE", s.optString("espace", "—")));

        String age = CacheRouteur.age(s);
        TextView note = Ui.texte(this,
                enCache ? "Dernière lecture réussie " + age + " · actualisation en cours…"
                        : "Lu " + age, 10, Ui.GRIS, false);
        note.setPadding(0, Ui.dp(this,8), 0, 0);
        zone.addView(note);
    }

    // ---- offre d'accès distant : proposée au bon moment, pas à chaque ouverture ----

    private boolean dejaChezNous() {
        // Les adresses 10.66/10.68 et nos domaines sont déjà notre réseau : rien à vendre.
        return hote.startsWith("10.66.") || hote.startsWith("10.68.") || hote.contains("orbinet.example");
    }

    /**
     * Called only after a successful read. The per-host counter rises on every call, even when the
     * method then returns false, so the count keeps running between banners. Example: reads 1 to 9
     * return false, and the 10th returns true (10 % 10 == 0) if no banner was shown in the last 24
     * h. A single read taking 9 000 ms also qualifies.
     */
    private boolean proposerOffre(long lenteurMs) {
        android.content.SharedPreferences p = getSharedPreferences("mikhmon", android.content.Context.MODE_PRIVATE);
        int charges = p.getInt("charges_" + hote, 0) + 1;
        p.edit().putInt("charges_" + hote, charges).apply();
        // Hosts matched by dejaChezNous never get the banner, though their counter still moves.
        if (dejaChezNous()) return false;
        // Jamais plus d'une fois par jour.
        long dernier = p.getLong("offre_" + hote, 0);
        // The 24 h window in ms is 24 × 3 600 × 1 000 = 86 400 000. The L suffix keeps the product
        // in long arithmetic.
        if (System.currentTimeMillis() - dernier < 24L * 3600 * 1000) return false;
        // Toutes les 10 lectures, ou dès qu'une lecture dépasse 8 s.
        return charges % 10 == 0 || lenteurMs > 8000;
    }

    /**
     * Stores the current time as the last show time for this host; proposerOffre measures the 24 h
     * window from it.
     */
    private void marquerOffreVue() {
        getSharedPreferences("mikhmon", android.content.Context.MODE_PRIVATE)
                .edit().putLong("offre_" + hote, System.currentTimeMillis()).apply();
    }

    /**
     * Marks the offer as shown when the banner is built, not when a button is pressed, so the 24 h
     * pause starts as soon as it is drawn.
     */
    private View bandeauOffre(long lenteurMs) {
        marquerOffreVue();
        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setBackground(Ui.carteAccent(this, Ui.AMBRE));
        int p = Ui.dp(this, 15);
        b.setPadding(p, p, p, p);

        // Dividing by 1000f gives seconds with a fraction, so 9 500 ms shows as 9.5 s.
        String titre = lenteurMs > 8000
                ? "Ce routeur a mis " + (lenteurMs / 1000f) + " s à répondre"
                : "Ton routeur passe par un accès lent";
        b.addView(Ui.texte(this, titre, 14, Ui.BLANC, true));

        TextView txt = Ui.texte(this,
                "Notre réseau privé lui donne une adresse dédiée et trois ports : "
                + "2 000 F/mois ou 15 000 F/an.", 11, Ui.DOUX, false);
        txt.setPadding(0, Ui.dp(this, 5), 0, Ui.dp(this, 10));
        b.addView(txt);

        LinearLayout ligne = new LinearLayout(this);
        ligne.setOrientation(LinearLayout.HORIZONTAL);
        TextView voir = Ui.bouton(this, "VOIR L'OFFRE");
        voir.setTextSize(12);
        voir.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        voir.setOnClickListener(v -> ouvrirAbonnement());
        TextView plusTard = Ui.boutonFantome(this, "PLUS TARD");
        plusTard.setTextSize(12);
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        l.leftMargin = Ui.dp(this, 8);
        plusTard.setLayoutParams(l);
        // PLUS TARD only hides this banner; the pause was already recorded by marquerOffreVue.
        plusTard.setOnClickListener(v -> {
            b.setVisibility(View.GONE);
            Toast.makeText(this, "On te le reproposera demain", Toast.LENGTH_SHORT).show();
        });
        ligne.addView(voir);
        ligne.addView(plusTard);
        b.addView(ligne);
        return b;
    }

    /**
     * Prefix test only: any host starting with 10., 192.168. or 172., or the literal localhost,
     * counts as local. The result only labels the Accès card.
     */
    private boolean estLocal() {
        return hote.startsWith("10.") || hote.startsWith("192.168.") || hote.startsWith("172.") || "localhost".equals(hote);
    }

    // ====================== PROFILS =========================

    private void ongletProfils() {
        // Reads the profiles in the background and stores them in the shared profils field, so
        // offreDuProfil can later find prices from this read too.
        contenu.addView(Ui.section(this, "Profils"));
        TextView aide = Ui.texte(this, "Le prix et la durée vivent dans le script on-login : les modifier ici garde les rapports de vente justes.", 12, Ui.DOUX, false);
        contenu.addView(aide);

        LinearLayout liste = new LinearLayout(this);
        liste.setOrientation(LinearLayout.VERTICAL);
        liste.setPadding(0, Ui.dp(this,12), 0, 0);
        contenu.addView(liste);
        liste.addView(chargement("Lecture des profils…"));
        montrerAttente("Lecture des profils…");

        new Thread(() -> {
            try {
                JSONArray arr = api.print("/ip/hotspot/user/profile/print");
                profils = arr;
                runOnUiThread(() -> {
                    cacherAttente();
                    liste.removeAllViews();
                    // An empty array shows a message instead of a blank list.
                    if (arr.length() == 0) liste.addView(message("Aucun profil sur ce routeur.", Ui.DOUX));
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject p = arr.optJSONObject(i);
                        if (p != null) liste.addView(carteProfil(p));
                    }
                });
            } catch (Exception e) {
                // A failure replaces the placeholder with the exception message; the add button
                // stays usable.
                runOnUiThread(() -> { cacherAttente(); liste.removeAllViews(); liste.addView(message("Échec : " + e.getMessage(), Ui.ROUGE)); });
            }
        }).start();

        TextView ajout = Ui.bouton(this, "+  NOUVEAU PROFIL");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this,16);
        ajout.setLayoutParams(lp);
        // null tells editerProfil to create a profile rather than edit one.
        ajout.setOnClickListener(v -> editerProfil(null));
        contenu.addView(ajout);
    }

    /**
     * The offer comes from the on-login script through MikhmonApi.lireOffre: index 0 is drawn as
     * the price and index 1 as the "valable" duration. Empty parts are left out of the detail
     * line, and a profile with none of them reads "profil simple". Example: duration 3h,
     * shared-users 1 and rate 2M/2M give "valable 3h  ·  1 appareil(s)  ·  2M/2M".
     */
    private View carteProfil(JSONObject p) {
        String nomProfil = p.optString("name", "—");
        String[] offre = MikhmonApi.lireOffre(p.optString("on-login", ""));
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.HORIZONTAL);
        c.setGravity(Gravity.CENTER_VERTICAL);
        c.setBackground(Ui.carte(this));
        int pad = Ui.dp(this,14);
        c.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this,10);
        c.setLayoutParams(lp);

        LinearLayout texte = new LinearLayout(this);
        texte.setOrientation(LinearLayout.VERTICAL);
        texte.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        texte.addView(Ui.texte(this, nomProfil, 15, Ui.BLANC, true));

        StringBuilder sb = new StringBuilder();
        if (!offre[1].isEmpty()) sb.append("valable ").append(offre[1]);
        String shared = p.optString("shared-users", "");
        if (!shared.isEmpty()) { if (sb.length()>0) sb.append("  ·  "); sb.append(shared).append(" appareil(s)"); }
        String rate = p.optString("rate-limit", "");
        if (!rate.isEmpty()) { if (sb.length()>0) sb.append("  ·  "); sb.append(rate); }
        TextView det = Ui.texte(this, sb.length()==0 ? "profil simple" : sb.toString(), 12, Ui.DOUX, false);
        det.setPadding(0, Ui.dp(this,3), 0, 0);
        texte.addView(det);
        c.addView(texte);

        // The price chip appears only when the script yields a price.
        if (!offre[0].isEmpty()) {
            TextView prix = Ui.texte(this, offre[0] + " F", 12, Ui.CYAN, true);
            prix.setBackground(Ui.puce(this, 0x2222D3EE, 0));
            prix.setPadding(Ui.dp(this,12), Ui.dp(this,6), Ui.dp(this,12), Ui.dp(this,6));
            c.addView(prix);
        }
        c.setOnClickListener(v -> editerProfil(p));
        return c;
    }

    /** Édition d'un profil : prix, durée et validité sont reportés dans le script. */
    private void editerProfil(final JSONObject original) {
        // A new profile starts with empty offer fields and one shared user; an existing one is
        // pre-filled from its script and properties. The old name is kept apart because the save
        // looks the router entry up by that name, which lets the user rename the profile.
        final boolean nouveau = original == null;
        final String ancienNom = nouveau ? "" : original.optString("name");
        final String[] offre = nouveau ? new String[]{"","",""}
                : MikhmonApi.lireOffre(original.optString("on-login", ""));

        LinearLayout f = new LinearLayout(this);
        f.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this,20);
        f.setPadding(pad, Ui.dp(this,8), pad, 0);

        EditText champNom  = champ(f, "Nom du profil", ancienNom);
        EditText champPrix = champ(f, "Prix (F CFA)", offre[0]);
        EditText champTemps= champ(f, "Durée de session (ex : 3h)", offre[1]);
        EditText champVal  = champ(f, "Validité (ex : 6h)", offre[2]);
        EditText champShar = champ(f, "Appareils simultanés", nouveau ? "1" : original.optString("shared-users", "1"));
        EditText champRate = champ(f, "Limite de débit (ex : 2M/2M)", nouveau ? "" : original.optString("rate-limit", ""));
        // Number-only keyboards for the price and the device count.
        champPrix.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        champShar.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);

        // A one-element array lets the listener below reach the dialog, which only exists after
        // create().
        final AlertDialog[] ref = new AlertDialog[1];
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(nouveau ? "Nouveau profil" : "Modifier « " + ancienNom + " »")
                .setView(f)
                .setPositiveButton(nouveau ? "Créer" : "Enregistrer", null)
                .setNegativeButton("Annuler", null);
        // Delete appears only for an existing profile and asks again in supprimerProfil before
        // removing anything.
        if (!nouveau) b.setNeutralButton("Supprimer", (d, w) -> supprimerProfil(ancienNom));
        ref[0] = b.create();
        // The positive button gets its listener only once the dialog is shown, replacing the
        // default that always dismisses. An empty name therefore shows a toast and leaves the
        // dialog open with the user's input.
        ref[0].setOnShowListener(new RouteurShowListener(this, ref[0], champNom, nouveau, ancienNom,
                champPrix, champTemps, champVal, champShar, champRate, original));
        ref[0].show();
    }

    /** À l'affichage du dialogue de profil : le bouton positif vérifie puis enregistre. */
    static void auAffichageDialogue(RouteurActivity a, AlertDialog dialogue, EditText champNom, boolean nouveau,
                                    String ancienNom, EditText champPrix, EditText champTemps, EditText champVal,
                                    EditText champShar, EditText champRate, JSONObject original, android.content.DialogInterface d) {
        dialogue.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String n = champNom.getText().toString().trim();
            if (n.isEmpty()) { Toast.makeText(a, "Le nom est obligatoire", Toast.LENGTH_SHORT).show(); return; }
            a.enregistrerProfil(nouveau, ancienNom, n,
                    champPrix.getText().toString().trim(), champTemps.getText().toString().trim(),
                    champVal.getText().toString().trim(), champShar.getText().toString().trim(),
                    champRate.getText().toString().trim(), original == null ? "" : original.optString("on-login", ""));
            // The dialog closes as soon as the save thread starts, before the router answers;
            // errors then arrive as a toast.
            dialogue.dismiss();
        });
    }

    /**
     * A profile with no on-login script gets a fresh one-line script carrying the price and
     * duration. An existing script is rewritten by MikhmonApi.ecrireOffre only when at least one
     * of price, duration or validity was filled; otherwise it is sent back unchanged. An empty
     * shared-users becomes 1, and an empty rate-limit is not sent.
     */
    private void enregistrerProfil(boolean nouveau, String ancienNom, String nomProfil,
                                   String prix, String duree, String val, String shar, String rate, String scriptExistant) {
        new Thread(() -> {
            try {
                String script = scriptExistant;
                // Example: price 500, duration 3h and validity 6h give the script
                // :put (",0,500,3h,6h,,"); with no validity the price is written twice.
                if (script.isEmpty()) script = ":put (\",0," + prix + "," + duree + "," + (val.isEmpty() ? prix : val) + ",,\");";
                else if (!prix.isEmpty() || !duree.isEmpty() || !val.isEmpty())
                    script = MikhmonApi.ecrireOffre(script,
                            prix.isEmpty()?"0":prix, duree.isEmpty()?"0":duree, val.isEmpty()?prix:val);

                // LinkedHashMap keeps the insertion order of the properties when the map is
                // iterated.
                java.util.Map<String, String> props = new java.util.LinkedHashMap<>();
                props.put("name", nomProfil);
                props.put("shared-users", shar.isEmpty() ? "1" : shar);
                props.put("on-login", script);
                if (!rate.isEmpty()) props.put("rate-limit", rate);

                if (nouveau) {
                    api.ajouter("/ip/hotspot/user/profile", props);
                } else {
                    // Finds the profile again by its former name right before the write, since the
                    // list on screen may be out of date.
                    String id = api.id("/ip/hotspot/user/profile/print", "name", ancienNom);
                    if (id == null) throw new Exception("profil introuvable sur le routeur");
                    api.modifier("/ip/hotspot/user/profile", id, props);
                }
                runOnUiThread(() -> {
                    Toast.makeText(this, nouveau ? "Profil créé" : "Profil enregistré", Toast.LENGTH_SHORT).show();
                    if (sousEcran) sousEcran = false;
                    afficherOnglet(1);
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Refusé par le routeur : " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Asks first, then on a worker thread finds the profile id by name and removes it. A scheduler
     * entry with the same name is removed too; a failure there is ignored so it never blocks the
     * profile deletion. Accounts that use the profile are left in place.
     */
    private void supprimerProfil(String nomProfil) {
        new AlertDialog.Builder(this)
                .setTitle("Supprimer le profil")
                .setMessage("« " + nomProfil + " » sera retiré du routeur. Les comptes qui l'utilisent resteront en place.")
                .setPositiveButton("Supprimer", (d, w) -> new Thread(() -> {
                    try {
                        String id = api.id("/ip/hotspot/user/profile/print", "name", nomProfil);
                        if (id == null) throw new Exception("profil introuvable");
                        api.supprimer("/ip/hotspot/user/profile", id);
                        // on nettoie aussi le planificateur éventuel du profil
                        try { String sid = api.id("/system/scheduler/print", "name", nomProfil);
                              if (sid != null) api.supprimer("/system/scheduler", sid); } catch (Exception ignored) {}
                        runOnUiThread(() -> { Toast.makeText(this, "Profil supprimé", Toast.LENGTH_SHORT).show(); afficherOnglet(1); });
                    } catch (Exception e) {
                        runOnUiThread(() -> Toast.makeText(this, "Échec : " + e.getMessage(), Toast.LENGTH_LONG).show());
                    }
                }).start())
                .setNegativeButton("Annuler", null).show();
    }

    // ====================== TICKETS =========================

    // options du lot, conservées entre deux générations
    private int longueurCode = 8;
    /**
     * Values match the three type chips: 0 Chiffres, 1 Lettres, 3 Mixte. They are passed as is to
     * Natif.tickets. Kept in fields with longueurCode, so the choice survives rebuilding the tab.
     */
    private int alphabetCode = 0;   // 0 = chiffres, 1 = lettres, 3 = mixte
    /**
     * Codes of the last successful batch, replaced on each generation. The PDF preview, the sheet
     * count in texteGrille and the model chips all read it.
     */
    private final List<String> derniersCodes = new ArrayList<>();

    /** Modèle de planche PDF retenu. */
    private String modelePdf = "Souche";
    /** Nombre de tickets par feuille de la planche PDF. */
    private int parFeuille = 18;

    /**
     * Builds the batch form from top to bottom: profile chips read from the router, session field,
     * code length and alphabet, prefix, distributor, quantity, generate button and result line,
     * then the PDF controls. Only the profile list needs the network; every other control works
     * from fields and preferences.
     */
    private void ongletTickets() {
        contenu.addView(Ui.section(this, "Nouveau tirage"));

        contenu.addView(Ui.texte(this, "Profil", 12, Ui.DOUX, false));
        FluxLayout profilBox = new FluxLayout(this);
        profilBox.setPadding(0, Ui.dp(this,8), 0, 0);
        contenu.addView(profilBox);
        profilBox.addView(chargement("Lecture…"));
        montrerAttente("Lecture des profils…");
        new Thread(() -> {
            try {
                JSONArray arr = api.print("/ip/hotspot/user/profile/print");
                profils = arr;
                runOnUiThread(() -> {
                    cacherAttente();
                    profilBox.removeAllViews();
                    // The chips are built from the fresh read, and profils is replaced so
                    // offreDuProfil looks prices up in the same list.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject p = arr.optJSONObject(i);
                        if (p != null) profilBox.addView(puceProfil(p, profilBox));
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> { cacherAttente(); profilBox.removeAllViews();
                    profilBox.addView(message("Profils indisponibles : " + e.getMessage(), Ui.ROUGE)); });
            }
        }).start();

        contenu.addView(Ui.section(this, "Durée de session"));
        LinearLayout ligneTemps = new LinearLayout(this);
        ligneTemps.setOrientation(LinearLayout.HORIZONTAL);
        ligneTemps.setGravity(Gravity.CENTER_VERTICAL);
        champSession = new EditText(this);
        // The default session is 3h until a profile chip suggests another value.
        champSession.setText("3h");
        champSession.setTextSize(16);
        champSession.setTextColor(Ui.BLANC);
        champSession.setHintTextColor(Ui.GRIS);
        champSession.setHint("ex : 3h, 1d");
        champSession.setBackground(Ui.carte(this));
        int pad = Ui.dp(this,14);
        champSession.setPadding(pad, pad, pad, pad);
        champSession.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(this,48), 1));
        ligneTemps.addView(champSession);
        contenu.addView(ligneTemps);
        TextView indic = Ui.texte(this, "Temps de navigation accordé à chaque ticket. La validité, elle, vient du profil — les deux s'affichent sur le ticket.", 11, Ui.GRIS, false);
        indic.setPadding(0, Ui.dp(this,6), 0, 0);
        contenu.addView(indic);

        contenu.addView(Ui.section(this, "Forme des codes"));

        contenu.addView(Ui.texte(this, "Longueur", 11, Ui.GRIS, false));
        FluxLayout longueurBox = new FluxLayout(this);
        longueurBox.setPadding(0, Ui.dp(this,6), 0, 0);
        int[] longueurs = {4, 6, 8, 10};
        // Lengths 4, 6, 8 and 10. Each chip writes longueurCode and restyles its group under the
        // tag "long".
        for (int L : longueurs) {
            final int v = L;
            longueurBox.addView(puceOption(String.valueOf(L), longueurBox,
                    () -> longueurCode = v, () -> longueurCode == v, "long"));
        }
        contenu.addView(longueurBox);

        contenu.addView(Ui.texte(this, "Type de caractères", 11, Ui.GRIS, false));
        FluxLayout alphaBox = new FluxLayout(this);
        alphaBox.setPadding(0, Ui.dp(this,6), 0, 0);
        String[][] types = {{"Chiffres", "0"}, {"Lettres", "1"}, {"Mixte", "3"}};
        for (String[] t : types) {
            // The second column of types holds the alphabet code as text, parsed once here.
            final int v = Integer.parseInt(t[1]);
            alphaBox.addView(puceOption(t[0], alphaBox,
                    () -> alphabetCode = v, () -> alphabetCode == v, "alpha"));
        }
        contenu.addView(alphaBox);

        contenu.addView(Ui.texte(this, "Préfixe (facultatif)", 11, Ui.GRIS, false));
        champPrefixe = new EditText(this);
        champPrefixe.setHint("ex : ABC-  ·  vide = aucun préfixe");
        champPrefixe.setTextSize(15);
        champPrefixe.setSingleLine(true);
        champPrefixe.setTextColor(Ui.BLANC);
        champPrefixe.setHintTextColor(Ui.GRIS);
        champPrefixe.setBackground(Ui.carte(this));
        int pe = Ui.dp(this,14);
        champPrefixe.setPadding(pe, pe, pe, pe);
        LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpp.topMargin = Ui.dp(this,6);
        champPrefixe.setLayoutParams(lpp);
        contenu.addView(champPrefixe);

        contenu.addView(Ui.section(this, "Distributeur"));
        TextView explGerant = Ui.texte(this, "Le nom du gérant est inscrit sur chaque compte : il permet de trier les ventes par personne dans le rapport.", 11, Ui.GRIS, false);
        contenu.addView(explGerant);
        // Les distributeurs récents sont proposés en un toucher ; la saisie libre reste possible.
        FluxLayout gerantsBox = new FluxLayout(this);
        gerantsBox.setPadding(0, Ui.dp(this,6), 0, 0);
        // Up to six recent distributors from gerantsRecents, newest first; touching one fills
        // champGerant.
        for (String nFrequent : gerantsRecents()) gerantsBox.addView(puceGerant(nFrequent));
        contenu.addView(gerantsBox);
        champGerant = new EditText(this);
        champGerant.setHint("Nom du distributeur (facultatif)");
        champGerant.setTextSize(15);
        champGerant.setSingleLine(true);
        champGerant.setTextColor(Ui.BLANC);
        champGerant.setHintTextColor(Ui.GRIS);
        champGerant.setBackground(Ui.carte(this));
        int pg = Ui.dp(this,14);
        champGerant.setPadding(pg, pg, pg, pg);
        LinearLayout.LayoutParams lpg = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpg.topMargin = Ui.dp(this,8);
        champGerant.setLayoutParams(lpg);
        contenu.addView(champGerant);

        // La quantité se saisit au clavier ; −10 et +10 l'ajustent.
        contenu.addView(Ui.section(this, "Quantité"));
        LinearLayout qte = new LinearLayout(this);
        qte.setOrientation(LinearLayout.HORIZONTAL);
        qte.setGravity(Gravity.CENTER_VERTICAL);

        TextView moins = Ui.boutonFantome(this, "−");
        moins.setTextSize(20);
        moins.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this,54), Ui.dp(this,48)));
        // Minus and plus move the quantity by 10 through ajusterQuantite, which clamps the result.
        moins.setOnClickListener(v -> ajusterQuantite(-10));
        qte.addView(moins);

        champQuantite = new EditText(this);
        champQuantite.setText("10");
        champQuantite.setTextSize(24);
        champQuantite.setTextColor(Ui.BLANC);
        champQuantite.setGravity(Gravity.CENTER);
        champQuantite.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        champQuantite.setBackground(null);
        // Select-all on focus lets a typed number replace the default 10 directly.
        champQuantite.setSelectAllOnFocus(true);
        champQuantite.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(this,56), 1));
        qte.addView(champQuantite);

        TextView plus = Ui.boutonFantome(this, "+");
        plus.setTextSize(20);
        plus.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this,54), Ui.dp(this,48)));
        plus.setOnClickListener(v -> ajusterQuantite(10));
        qte.addView(plus);
        contenu.addView(qte);

        TextView indicQte = Ui.texte(this, "Saisis le nombre au clavier, ou ajuste par 10.", 11, Ui.GRIS, false);
        indicQte.setPadding(0, Ui.dp(this, 6), 0, 0);
        contenu.addView(indicQte);

        TextView generer = Ui.bouton(this, "GÉNÉRER LES TICKETS");
        LinearLayout.LayoutParams lg = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lg.topMargin = Ui.dp(this,18);
        generer.setLayoutParams(lg);
        // The button is passed in so lancerTirage can disable it and change its label while the
        // batch is created.
        generer.setOnClickListener(v -> lancerTirage(generer));
        contenu.addView(generer);

        ligneResultat = Ui.texte(this, "", 12, Ui.DOUX, false);
        ligneResultat.setPadding(0, Ui.dp(this,12), 0, 0);
        contenu.addView(ligneResultat);

        contenu.addView(Ui.section(this, "Planche PDF"));
        contenu.addView(Ui.texte(this, "Noir et blanc, prête à photocopier. Enregistrée dans Téléchargements/Mikhmon.", 12, Ui.DOUX, false));

        // Modèle de ticket : trois mises en page pour un même lot.
        FluxLayout modeleBox = new FluxLayout(this);
        modeleBox.setPadding(0, Ui.dp(this,10), 0, 0);
        modeleBox.setTag("modeles");
        String[] modeles = {"Souche", "Cadre", "Compact"};
        for (String m : modeles) modeleBox.addView(boutonModele(m, modeleBox));
        contenu.addView(modeleBox);

        // Densité de la planche : nombre de tickets par feuille, réglable.
        LinearLayout ligneDensite = new LinearLayout(this);
        ligneDensite.setOrientation(LinearLayout.HORIZONTAL);
        ligneDensite.setGravity(Gravity.CENTER_VERTICAL);
        ligneDensite.setPadding(0, Ui.dp(this,12), 0, 0);
        TextView libDensite = Ui.texte(this, "TICKETS PAR FEUILLE", 10, Ui.DOUX, true);
        libDensite.setLetterSpacing(0.12f);
        libDensite.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ligneDensite.addView(libDensite);
        TextView moinsDensite = Ui.boutonFantome(this, "−");
        moinsDensite.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this,46), Ui.dp(this,38)));
        ligneDensite.addView(moinsDensite);
        // Tagged "valeurFeuille" so rafraichirFeuille can find and update it without a field.
        TextView valeurDensite = Ui.texte(this, String.valueOf(parFeuille), 16, Ui.BLANC, true);
        valeurDensite.setGravity(Gravity.CENTER);
        valeurDensite.setTag("valeurFeuille");
        valeurDensite.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this,52), ViewGroup.LayoutParams.WRAP_CONTENT));
        ligneDensite.addView(valeurDensite);
        TextView plusDensite = Ui.boutonFantome(this, "+");
        plusDensite.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this,46), Ui.dp(this,38)));
        ligneDensite.addView(plusDensite);
        contenu.addView(ligneDensite);

        TextView detailGrille = Ui.texte(this, texteGrille(), 11, Ui.GRIS, false);
        // Tagged "grilleInfo" for the same reason; texteGrille supplies its text.
        detailGrille.setTag("grilleInfo");
        detailGrille.setPadding(0, Ui.dp(this,6), 0, 0);
        contenu.addView(detailGrille);

        // Each press steps to the neighbouring allowed density and refreshes both tagged views.
        moinsDensite.setOnClickListener(v -> changerParFeuille(-1));
        plusDensite.setOnClickListener(v -> changerParFeuille(+1));

        TextView apercuBtn = Ui.bouton(this, "VISUALISER AVANT D'IMPRIMER");
        LinearLayout.LayoutParams laperc = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        laperc.topMargin = Ui.dp(this,12);
        apercuBtn.setLayoutParams(laperc);
        // The preview needs a generated batch; montrerApercu warns when there is none.
        apercuBtn.setOnClickListener(v -> montrerApercu());
        contenu.addView(apercuBtn);
    }

    /**
     * Joins the density, the grid shape from PdfTickets.grille and the sheet count from
     * PdfTickets.pages. Before any batch the count is computed for one ticket, so the line always
     * shows a sheet count.
     */
    private String texteGrille() {
        int[] g = PdfTickets.grille(parFeuille);
        int nb = derniersCodes.isEmpty() ? 1 : derniersCodes.size();
        return parFeuille + " par feuille  ·  " + g[0] + " × " + g[1]
                + "  ·  " + PdfTickets.pages(nb, parFeuille) + " feuille(s) pour ce tirage";
    }

    /**
     * Moves to the next allowed density in PdfTickets.CHOIX, scanning upward for + and downward
     * for −, which assumes the array is in ascending order. At either end no value qualifies, so n
     * keeps the current value. If the choices were 12, 18 and 24, + from 18 gives 24 and + from 24
     * stays at 24. The result is saved at once for the next opening.
     */
    private void changerParFeuille(int sens) {
        int[] choix = PdfTickets.CHOIX;
        int n = parFeuille;
        if (sens > 0) { for (int c : choix) if (c > parFeuille) { n = c; break; } }
        else          { for (int i = choix.length - 1; i >= 0; i--) if (choix[i] < parFeuille) { n = choix[i]; break; } }
        parFeuille = n;
        getSharedPreferences("mikhmon", android.content.Context.MODE_PRIVATE)
                .edit().putInt("par_feuille", parFeuille).apply();
        rafraichirFeuille();
    }

    /**
     * Looks through contenu's direct children for the "grilleInfo" text, and one level into each
     * LinearLayout child for the "valeurFeuille" text. This matches where ongletTickets places
     * them; moving either view deeper would stop it from updating.
     */
    private void rafraichirFeuille() {
        for (int i = 0; i < contenu.getChildCount(); i++) {
            View v = contenu.getChildAt(i);
            if (v instanceof LinearLayout) {
                LinearLayout l = (LinearLayout) v;
                for (int j = 0; j < l.getChildCount(); j++) {
                    View c = l.getChildAt(j);
                    if ("valeurFeuille".equals(c.getTag())) ((TextView) c).setText(String.valueOf(parFeuille));
                }
            }
            if ("grilleInfo".equals(v.getTag())) ((TextView) v).setText(texteGrille());
        }
    }

    /** Champ de saisie de la quantité. */
    private EditText champQuantite;

    /** Champs du préfixe et du distributeur. */
    private EditText champPrefixe;
    /**
     * Read both when the lot label is built and when code ownership is logged, so the distributor
     * name reaches the router comment and the local log.
     */
    private EditText champGerant;

    /** Décale la quantité, bornée entre 0 et 2 000. */
    private void ajusterQuantite(int delta) {
        // Clamps to 0..2000 after the step: an empty field reads 0, so + gives 10, and 1 995 + 10
        // gives 2 000. The cursor then moves to the end so typing continues after the digits.
        int valeur = quantiteSaisie() + delta;
        valeur = Math.max(0, Math.min(2000, valeur));
        champQuantite.setText(String.valueOf(valeur));
        champQuantite.setSelection(champQuantite.getText().length());
    }

    /** Quantité actuellement saisie : 10 sans champ, 0 si le champ est vide ou illisible. */
    private int quantiteSaisie() {
        // Any text that is not a plain integer, including an empty field, reads as 0, which
        // lancerTirage rejects.
        if (champQuantite == null) return 10;
        try { return Integer.parseInt(champQuantite.getText().toString().trim()); }
        catch (Exception e) { return 0; }
    }

    /** Puce du sélecteur de distributeur : un toucher remplit le champ du nom. */
    private TextView puceGerant(final String nomFrequent) {
        // The cursor is placed after the name so the user can amend it.
        TextView t = Ui.texte(this, nomFrequent, 11, Ui.BLANC, true);
        t.setPadding(Ui.dp(this,12), Ui.dp(this,7), Ui.dp(this,12), Ui.dp(this,7));
        t.setBackground(Ui.puce(this, 0, 0xFF2A3A52));
        t.setOnClickListener(v -> {
            champGerant.setText(nomFrequent);
            champGerant.setSelection(nomFrequent.length());
        });
        return t;
    }

    /** Puce d'option (longueur, type de caractères ou vue). */
    private TextView puceOption(String libelle, FluxLayout groupe, Runnable appliquer,
                                java.util.function.BooleanSupplier estActif, final String tag) {
        // The tag "group:label", for example "long:8", identifies the chip. After the setter runs,
        // rafraichirOptions restyles the whole group so only the current value shows as active.
        TextView t = Ui.texte(this, libelle, 12, Ui.BLANC, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(this,16), Ui.dp(this,9), Ui.dp(this,16), Ui.dp(this,9));
        t.setBackground(Ui.puce(this, 0, 0xFF2A3A52));
        t.setOnClickListener(v -> {
            appliquer.run();
            rafraichirOptions(groupe, tag);
        });
        t.setTag(tag + ":" + libelle);
        return t;
    }

    /**
     * Recomputes the active state from the fields, not from the touched chip. Under "long" a label
     * matches longueurCode as text (label "8" with longueurCode 8); any other tag uses the
     * alphabet mapping Chiffres 0, Lettres 1, Mixte 3.
     */
    private void rafraichirOptions(FluxLayout groupe, String tag) {
        for (int i = 0; i < groupe.getChildCount(); i++) {
            TextView t = (TextView) groupe.getChildAt(i);
            String libelle = t.getText().toString();
            boolean actif;
            if ("long".equals(tag))
                actif = libelle.equals(String.valueOf(longueurCode));
            else
                actif = ("Chiffres".equals(libelle) && alphabetCode == 0)
                     || ("Lettres".equals(libelle) && alphabetCode == 1)
                     || ("Mixte".equals(libelle) && alphabetCode == 3);
            t.setTextColor(actif ? 0xFF04121A : Ui.BLANC);
            t.setBackground(actif ? Ui.degrade(this, Ui.CYAN, Ui.VIOLET, 12) : Ui.puce(this, 0, 0xFF2A3A52));
        }
    }

    /** Puce de profil : touchée, elle choisit le profil du tirage. */
    private View puceProfil(JSONObject p, ViewGroup groupe) {
        // The label shows the price when the script has one, for example "1JOUR · 500F". The tag
        // holds the bare name, so the highlight loop can compare names without the price suffix.
        String nomProfil = p.optString("name", "—");
        String[] offre = MikhmonApi.lireOffre(p.optString("on-login", ""));
        String prix = offre[0];
        TextView t = Ui.texte(this, prix.isEmpty() ? nomProfil : nomProfil + " · " + prix + "F", 12, Ui.BLANC, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(this,14), Ui.dp(this,9), Ui.dp(this,14), Ui.dp(this,9));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = Ui.dp(this,8);
        t.setLayoutParams(lp);
        t.setTag(nomProfil);
        t.setBackground(Ui.puce(this, 0, 0xFF2A3A52));
        t.setOnClickListener(v -> {
            profilChoisi = nomProfil;
            // Pré-remplit la session d'après le nom du profil (« 3JRS » = 3 jours),
            // sinon d'après sa durée on-login.
            if (champSession != null) {
                // The suggestion overwrites whatever was typed in the session field.
                String suggestion = sessionProbable(nomProfil, MikhmonApi.lireOffre(p.optString("on-login", ""))[1]);
                champSession.setText(suggestion);
            }
            // Restyles every chip in the group; only the one whose tag equals the picked name is
            // drawn as active.
            for (int i = 0; i < groupe.getChildCount(); i++) {
                View enfant = groupe.getChildAt(i);
                if (!(enfant instanceof TextView)) continue;
                TextView o = (TextView) enfant;
                boolean actif = nomProfil.equals(o.getTag());
                o.setTextColor(actif ? 0xFF04121A : Ui.BLANC);
                o.setBackground(actif ? Ui.degrade(this, Ui.CYAN, Ui.VIOLET, 12) : Ui.puce(this, 0, 0xFF2A3A52));
            }
        });
        return t;
    }

    /** Bouton de modèle PDF : touché, il choisit le modèle et rouvre l'aperçu s'il y a des codes. */
    private View boutonModele(String m, ViewGroup groupe) {
        // Picking a model restyles the three chips by tag. When a batch exists, it also reopens
        // the preview with the new layout straight away.
        TextView t = Ui.texte(this, m, 12, Ui.BLANC, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(this,16), Ui.dp(this,9), Ui.dp(this,16), Ui.dp(this,9));
        t.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        t.setTag(m);
        t.setBackground(Ui.puce(this, 0, 0xFF2A3A52));
        t.setOnClickListener(v -> {
            modelePdf = m;
            for (int i = 0; i < groupe.getChildCount(); i++) {
                View enfant = groupe.getChildAt(i);
                if (!(enfant instanceof TextView)) continue;
                TextView o = (TextView) enfant;
                boolean actif = m.equals(o.getTag());
                o.setTextColor(actif ? 0xFF04121A : Ui.BLANC);
                o.setBackground(actif ? Ui.degrade(this, Ui.CYAN, Ui.VIOLET, 12) : Ui.puce(this, 0, 0xFF2A3A52));
            }
            if (!derniersCodes.isEmpty()) montrerApercu();
        });
        return t;
    }

    /**
     * Durée de session déduite du nom ou de la durée du profil.
     * Renvoie une valeur que l'utilisateur peut corriger d'un champ.
     */
    private String sessionProbable(String nomProfil, String dureeOnLogin) {
        // Works on the upper-cased name and takes the first number followed by H, J, S, M or C,
        // with spaces or a dash allowed between them. H maps to hours, J to days, S to weeks of 7
        // days and M to months of 30 days; C and names with no match fall back to the on-login
        // duration. Examples: "3JRS" gives 3d, "2 h" gives 2h, "1-S" gives 7d, "1M" gives 30d.
        String n = nomProfil.toUpperCase();

        // « 3JRS », « 3J », « 2H », « 1S »…
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(\\d+)\\s*-?\\s*([HJSMC])").matcher(n);
        if (m.find()) {
            try {
                // A digit run too long for an int throws here; the exception is caught and the
                // on-login duration is returned instead.
                int t = Integer.parseInt(m.group(1));
                return switch (m.group(2)) {
                    case "H" -> t + "h";
                    case "J" -> t + "d";
                    case "S" -> (t * 7) + "d";
                    case "M" -> (t * 30) + "d";
                    default -> dureeOnLogin;
                };
            } catch (Exception ignored) {}
        }

        // À défaut, la durée déclarée dans le script on-login du profil fait foi.
        return dureeOnLogin;
    }

    /** Offre (prix, durée) du profil actuellement choisi. */
    private String[] offreDuProfil() {
        // Searches the last list stored in profils for profilChoisi. No match, an unread list or a
        // JSON error all give two empty strings, so the ticket shows no price or validity.
        try {
            for (int i = 0; i < profils.length(); i++) {
                JSONObject p = profils.getJSONObject(i);
                if (profilChoisi.equals(p.optString("name"))) {
                    String[] offre = MikhmonApi.lireOffre(p.optString("on-login", ""));
                    return new String[]{offre[0], offre[1]};
                }
            }
        } catch (Exception ignored) {}
        return new String[]{"",""};
    }

    /**
     * Passes a copy of the codes, so a later batch that clears and refills derniersCodes does not
     * change what the preview received.
     */
    private void montrerApercu() {
        if (derniersCodes.isEmpty()) { Toast.makeText(this, "Génère d'abord des tickets", Toast.LENGTH_SHORT).show(); return; }
        String[] offre = offreDuProfil();
        String session = champSession == null ? "" : champSession.getText().toString().trim();
        ApercuTickets.montrer(this, new ArrayList<>(derniersCodes), nom, libelleDuree(session, offre[1]), offre[0], modelePdf, parFeuille);
    }

    /** Durée portée par le ticket : la session si elle diffère de la validité du profil. */
    private String libelleDuree(String session, String validite) {
        // Examples: session "3h" with validity "6h" gives "3h · valide 6h". "3h" with "3H" gives
        // "3h", since the comparison ignores case. An empty session gives the validity alone.
        if (session.isEmpty()) return validite;
        if (validite.isEmpty() || validite.equalsIgnoreCase(session)) return session;
        return session + " · valide " + validite;
    }

    /**
     * Checks for a profile and a positive quantity before touching the UI. The profile name is
     * copied to cible, so a chip touched during the request does not change the batch. The
     * generate button stays disabled until the answer arrives, so a second batch cannot start in
     * parallel from it.
     */
    private void lancerTirage(TextView generer) {
        if (profilChoisi.isEmpty()) { Toast.makeText(this, "Choisis d'abord un profil", Toast.LENGTH_SHORT).show(); return; }
        final int qte = quantiteSaisie();
        if (qte <= 0) { Toast.makeText(this, "Indique une quantité", Toast.LENGTH_SHORT).show(); return; }

        generer.setEnabled(false);
        generer.setText("CRÉATION EN COURS…");
        ligneResultat.setTextColor(Ui.DOUX);
        ligneResultat.setText("Création de " + qte + " tickets sur « " + profilChoisi + " »…");
        final String cible = profilChoisi;
        montrerAttente("Création des tickets…");

        new Thread(() -> {
            // Session, prefix and lot label are fixed once here, so every code of the batch shares
            // them.
            final String session = champSession == null ? "" : champSession.getText().toString().trim();
            final String prefixe = champPrefixe == null ? "" : champPrefixe.getText().toString().trim();
            final String commentaire = etiquetteLot(cible);
            // The distributor is remembered before the batch is sent, so it stays in the recent
            // list even if creation fails.
            retenirGerant(champGerant == null ? "" : champGerant.getText().toString().trim());
            // One native call creates the whole batch on the router and answers with JSON text:
            // "erreur" on failure, otherwise "crees" with the created codes and "echecs" with the
            // refused ones.
            final String json = Natif.tickets(hote, port, utilisateur, motdepasse,
                    cible, qte, session, prefixe, longueurCode, alphabetCode, commentaire);
            runOnUiThread(() -> {
                cacherAttente();
                generer.setEnabled(true);
                generer.setText("GÉNÉRER LES TICKETS");
                try {
                    JSONObject o = new JSONObject(json);
                    if (o.has("erreur")) {
                        ligneResultat.setTextColor(Ui.ROUGE);
                        ligneResultat.setText("Échec : " + o.optString("erreur"));
                        return;
                    }
                    JSONArray crees = o.optJSONArray("crees");
                    // Earlier codes are dropped only after a readable answer without "erreur", so
                    // a failed batch leaves the previous one available for preview.
                    derniersCodes.clear();
                    if (crees != null) for (int i = 0; i < crees.length(); i++) derniersCodes.add(crees.optString(i));

                    // On note à qui appartiennent ces codes pour que les ventes se retrouvent
                    // triées par distributeur.
                    String gerant = champGerant == null ? "" : champGerant.getText().toString().trim();
                    // The distributor is read again from the field, and its codes are logged only
                    // when the name is non-empty.
                    if (!gerant.isEmpty()) retenirCodes(derniersCodes, gerant);

                    JSONArray echecs = o.optJSONArray("echecs");
                    int nbKo = echecs == null ? 0 : echecs.length();
                    // Green when every code was accepted, amber when some were refused. The text
                    // shows the count, the first and last code, the refused count when non-zero,
                    // and the lot label to look for in the USERS tab.
                    ligneResultat.setTextColor(nbKo == 0 ? Ui.VERT : Ui.AMBRE);
                    ligneResultat.setText(derniersCodes.size() + " ticket(s) créé" + "s"
                            + (derniersCodes.isEmpty() ? "" : " · " + derniersCodes.get(0) + " → "
                               + derniersCodes.get(derniersCodes.size()-1))
                            + (nbKo == 0 ? "" : " · " + nbKo + " refusé(s)")
                            + "\nlot : " + commentaire
                            + " — retrouvable dans l'onglet USERS, vue « Lots »");
                } catch (Exception e) {
                    // A non-JSON answer from the native call ends here and leaves derniersCodes as
                    // it was.
                    ligneResultat.setTextColor(Ui.ROUGE);
                    ligneResultat.setText("Réponse illisible.");
                }
            });
        }).start();
    }

    /**
     * Builds the lot label stored as each account's comment: "MUU", the date and time as dd/MM/yy
     * HH:mm, the profile, then " · G:" and the distributor when one is given. Any "·" in the
     * distributor name becomes "-", keeping the separator unambiguous. afficherLots groups
     * accounts on the "MUU " start, and gerantDe reads everything after "G:".
     */
    private String etiquetteLot(String profil) {
        String date = new java.text.SimpleDateFormat("dd/MM/yy HH:mm", java.util.Locale.FRANCE)
                .format(new java.util.Date());
        String g = champGerant == null ? "" : champGerant.getText().toString().trim();
        String base = "MUU " + date + " · " + profil;
        return g.isEmpty() ? base : base + " · G:" + g.replace("·", "-");
    }

    /** Distributeurs déjà employés, du plus récent au plus ancien, unicité conservée. */
    private List<String> gerantsRecents() {
        // The preference holds names joined by "|". Blanks and repeats are dropped in order of
        // first appearance, and the result is capped at six; subList returns a view of the list.
        String brut = getSharedPreferences("mikhmon", android.content.Context.MODE_PRIVATE)
                .getString("gerants", "");
        List<String> l = new ArrayList<>();
        for (String n : brut.split("\\|")) {
            if (!n.trim().isEmpty() && !l.contains(n.trim())) l.add(n.trim());
        }
        return l.size() > 6 ? l.subList(0, 6) : l;
    }

    /** Retient un distributeur en tête de liste à chaque tirage. */
    private void retenirGerant(String nom) {
        // The new name goes first, then the earlier ones, and the LinkedHashSet drops the older
        // copy of a repeated name. Stored "B|A" plus "A" becomes "A|B". At most seven names are
        // written, since gerantsRecents returns six.
        if (nom == null || nom.trim().isEmpty()) return;
        java.util.LinkedHashSet<String> l = new java.util.LinkedHashSet<>();
        l.add(nom.trim());
        l.addAll(gerantsRecents());
        StringBuilder s = new StringBuilder();
        for (String n : l) { if (s.length()>0) s.append("|"); s.append(n); }
        getSharedPreferences("mikhmon", android.content.Context.MODE_PRIVATE)
                .edit().putString("gerants", s.toString()).apply();
    }

    // ---- journal des codes détenus par chaque distributeur, pour trier les ventes ----
    // Les codes restent dans la base du routeur : l'étiquette « MUU … · G:Nom » suffit à
    // retrouver un code vendu même après une réinstallation de l'application.

    /** Mémorise quels codes appartiennent à un distributeur. */
    private void retenirCodes(List<String> codes, String gerant) {
        // Appends one "code=distributor" line per code to the "codes_gerant" preference.
        if (codes == null || codes.isEmpty()) return;
        SharedPreferences p = getSharedPreferences("mikhmon", android.content.Context.MODE_PRIVATE);
        StringBuilder b = new StringBuilder(p.getString("codes_gerant", ""));
        for (String c : codes) b.append(c).append('=').append(gerant).append('\n');
        String contenu = b.toString();
        // Borné, sinon le champ grossit indéfiniment.
        if (contenu.length() > 40000) {
            // Past 40 000 characters, the log keeps only about its last 30 000, cutting at the
            // first newline inside that tail so no entry is left half-written. If no newline is
            // found, the text is stored whole.
            int coupe = contenu.indexOf('\n', contenu.length() - 30000);
            if (coupe >= 0) contenu = contenu.substring(coupe + 1);
        }
        p.edit().putString("codes_gerant", contenu).apply();
    }

    /** Code → distributeur, construit depuis le journal local. */
    private java.util.Map<String, String> gerantsEnregistres() {
        // Parses the log back into a map. A code logged twice keeps its latest distributor,
        // because later lines overwrite earlier ones. Lines with no '=' or with nothing before it
        // are skipped.
        java.util.Map<String, String> m = new java.util.LinkedHashMap<>();
        SharedPreferences p = getSharedPreferences("mikhmon", android.content.Context.MODE_PRIVATE);
        for (String ligne : p.getString("codes_gerant", "").split("\n")) {
            int eg = ligne.indexOf('=');
            if (eg > 0) m.put(ligne.substring(0, eg).trim(), ligne.substring(eg + 1).trim());
        }
        return m;
    }

    /** Extrait le nom du gérant inscrit dans l'étiquette d'un lot. */
    static String gerantDe(String commentaire) {
        // Everything after the first "G:" is the name, trimmed: "MUU … · 1JOUR · G:Kiosque" gives
        // "Kiosque". A null comment or one without "G:" gives "".
        if (commentaire == null) return "";
        int i = commentaire.indexOf("G:");
        return i >= 0 ? commentaire.substring(i + 2).trim() : "";
    }

    // ====================== USERS =========================

    private JSONArray tousComptes = new JSONArray();
    /**
     * Search text, lower-cased by the watcher and applied by both views.
     */
    private String filtreUsers = "";
    /** Redessine la liste de l'onglet USERS depuis la dernière lecture. */
    private Runnable rendreUsers;

    /**
     * One read of all hotspot accounts feeds two views: accounts one by one, or grouped by lot.
     * Switching views or typing in the filter redraws from tousComptes without another network
     * call.
     */
    private void ongletUsers() {
        contenu.addView(Ui.section(this, "Comptes hotspot"));

        // Deux façons de regarder : par compte, ou par lot de tickets.
        FluxLayout vues = new FluxLayout(this);
        vues.setPadding(0, Ui.dp(this,2), 0, Ui.dp(this,8));
        TextView vComptes = puceOption("Comptes", vues,
                () -> vueLots = false, () -> !vueLots, "vue");
        TextView vLots = puceOption("Lots de tickets", vues,
                () -> vueLots = true, () -> vueLots, "vue");
        vues.addView(vComptes);
        vues.addView(vLots);
        // Styles the view chips for the current mode, and clears any lot selection when the
        // accounts view is in force.
        rafraichirVueLots(vues);
        contenu.addView(vues);

        EditText recherche = new EditText(this);
        recherche.setHint(vueLots ? "Filtrer les lots" : "Filtrer par nom, profil ou commentaire");
        recherche.setSingleLine(true);
        recherche.setTextSize(14);
        recherche.setTextColor(Ui.BLANC);
        recherche.setHintTextColor(Ui.GRIS);
        recherche.setBackground(Ui.carte(this));
        int pe = Ui.dp(this,14);
        recherche.setPadding(pe, pe, pe, pe);
        // A rebuilt tab shows the filter still in force.
        recherche.setText(filtreUsers);
        contenu.addView(recherche);

        LinearLayout liste = new LinearLayout(this);
        liste.setOrientation(LinearLayout.VERTICAL);
        liste.setPadding(0, Ui.dp(this,12), 0, 0);
        contenu.addView(liste);

        // Les deux vues lisent la même réponse du routeur : on affiche l'une ou l'autre.
        final Runnable[] refresh = new Runnable[1];
        // Kept in an array so the chip and watcher lambdas can refer to it, and copied to
        // rendreUsers so lot cards can redraw through afficherOngletUsersRafraichir.
        refresh[0] = () -> {
            liste.removeAllViews();
            if (vueLots) afficherLots(liste, filtreUsers);
            else afficherUsers(liste, tousComptes, filtreUsers, null);
        };
        rendreUsers = refresh[0];
        // These replace the listeners set by puceOption, so view changes go through
        // rafraichirVueLots and then redraw the list.
        vComptes.setOnClickListener(v -> { vueLots = false; rafraichirVueLots(vues); refresh[0].run(); });
        vLots.setOnClickListener(v -> { vueLots = true; rafraichirVueLots(vues); refresh[0].run(); });

        recherche.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int a, int b) {}
            public void onTextChanged(CharSequence s, int i, int a, int b) {}
            public void afterTextChanged(Editable s) {
                // The filter is trimmed and lower-cased once here; afficherLots and afficherUsers
                // compare it with lower-cased text.
                filtreUsers = s.toString().trim().toLowerCase();
                refresh[0].run();
            }
        });

        liste.addView(chargement("Lecture des comptes…"));
        montrerAttente("Lecture des comptes…");
        new Thread(() -> {
            try {
                JSONArray arr = api.print("/ip/hotspot/user/print");
                runOnUiThread(() -> {
                    cacherAttente();
                    // tousComptes is replaced on the UI thread just before drawing, so redraws
                    // always see a complete list.
                    tousComptes = arr;
                    refresh[0].run();
                });
            } catch (Exception e) {
                runOnUiThread(() -> { cacherAttente(); liste.removeAllViews(); liste.addView(message("Échec : " + e.getMessage(), Ui.ROUGE)); });
            }
        }).start();

        TextView ajout = Ui.bouton(this, "+  NOUVEL UTILISATEUR");
        LinearLayout.LayoutParams lu = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lu.topMargin = Ui.dp(this,16);
        ajout.setLayoutParams(lu);
        ajout.setOnClickListener(v -> editerUser(null));
        contenu.addView(ajout);
    }

    /**
     * Chip 0 is the accounts view and chip 1 the lots view; the position, not the label, decides
     * which one is active.
     */
    private void rafraichirVueLots(FluxLayout vues) {
        // Quitter la vue lots abandonne la sélection : on ne supprime jamais à son insu.
        if (!vueLots) lotsChoisis.clear();
        for (int i = 0; i < vues.getChildCount(); i++) {
            TextView t = (TextView) vues.getChildAt(i);
            boolean actif = (i == 0 && !vueLots) || (i == 1 && vueLots);
            t.setTextColor(actif ? 0xFF04121A : Ui.BLANC);
            t.setBackground(actif ? Ui.degrade(this, Ui.CYAN, Ui.VIOLET, 12)
                                  : Ui.puce(this, 0, 0xFF2A3A52));
        }
    }

    /** Vue « un lot par carte », chaque lot pouvant être coché pour suppression. */
    private void afficherLots(LinearLayout liste, String f) {
        // Regroupement par étiquette, dans l'ordre du routeur.
        java.util.Map<String, java.util.List<JSONObject>> lots = new java.util.LinkedHashMap<>();
        // Only comments starting with "MUU " form lots; every other account is just counted in
        // sansLot, whatever the filter. The filter is matched against the label alone. This local
        // profils map shadows the field and records the profile of the first account seen in each
        // lot.
        java.util.Map<String, String> profils = new java.util.LinkedHashMap<>();
        int sansLot = 0;
        for (int i = 0; i < tousComptes.length(); i++) {
            JSONObject u = tousComptes.optJSONObject(i);
            if (u == null) continue;
            String c = u.optString("comment", "").trim();
            if (!c.startsWith("MUU ")) { sansLot++; continue; }
            if (!f.isEmpty() && !c.toLowerCase().contains(f)) continue;
            lots.computeIfAbsent(c, k -> new java.util.ArrayList<>()).add(u);
            profils.putIfAbsent(c, u.optString("profile", ""));
        }

        // With no lot to show, the message depends on whether unlabelled accounts exist.
        if (lots.isEmpty()) {
            liste.addView(message(sansLot == 0
                    ? "Aucun lot enregistré sur ce routeur."
                    : sansLot + " compte(s) existants, créés hors de l'application — ils n'ont pas d'étiquette de lot.",
                    Ui.DOUX));
            return;
        }

        // Bandeau de sélection, visible dès qu'un lot est coché.
        if (!lotsChoisis.isEmpty()) {
            // Counts only the accounts of selected lots that pass the current filter, which is the
            // same set confirmerSuppressionLots will delete.
            int comptes = 0;
            for (String n : lotsChoisis) comptes += lots.containsKey(n) ? lots.get(n).size() : 0;
            LinearLayout bandeau = new LinearLayout(this);
            bandeau.setOrientation(LinearLayout.VERTICAL);
            bandeau.setBackground(Ui.carteAccent(this, 0xFF5A2A2A));
            int p = Ui.dp(this, 14);
            bandeau.setPadding(p, p, p, p);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = Ui.dp(this, 12);
            bandeau.setLayoutParams(lp);
            bandeau.addView(Ui.texte(this, lotsChoisis.size() + " lot(s) · " + comptes + " comptes",
                    13, Ui.BLANC, true));
            TextView del = Ui.texte(this, "SUPPRIMER LA SÉLECTION", 11, Ui.ROUGE, true);
            del.setLetterSpacing(0.1f);
            del.setPadding(0, Ui.dp(this, 8), 0, 0);
            del.setOnClickListener(v -> confirmerSuppressionLots(lots));
            bandeau.addView(del);
            liste.addView(bandeau);
        }

        for (java.util.Map.Entry<String, java.util.List<JSONObject>> e : lots.entrySet()) {
            String nom = e.getKey();
            int n = e.getValue().size();
            // coche is fixed when the card is drawn. The click toggles from that state and redraws
            // every card from memory.
            boolean coche = lotsChoisis.contains(nom);

            LinearLayout carte = new LinearLayout(this);
            carte.setOrientation(LinearLayout.HORIZONTAL);
            carte.setGravity(Gravity.CENTER_VERTICAL);
            carte.setBackground(coche ? Ui.carteAccent(this, Ui.CYAN) : Ui.carte(this));
            int p = Ui.dp(this, 14);
            carte.setPadding(p, p, p, p);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = Ui.dp(this, 10);
            carte.setLayoutParams(lp);

            LinearLayout tx = new LinearLayout(this);
            tx.setOrientation(LinearLayout.VERTICAL);
            tx.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // L'étiquette sans son préfixe « MUU ».
            tx.addView(Ui.texte(this, nom.replace("MUU ", ""), 14, Ui.BLANC, true));
            // When the label carries a distributor, the lot line names it and uses the accent
            // colour.
            String gerant = gerantDe(nom);
            tx.addView(Ui.texte(this, n + " comptes · " + profils.getOrDefault(nom, "—")
                    + (gerant.isEmpty() ? "" : " · gérant " + gerant),
                    11, gerant.isEmpty() ? Ui.DOUX : Ui.CYAN, false));
            carte.addView(tx);

            TextView etat = Ui.texte(this, coche ? "✓" : "", 15, coche ? Ui.CYAN : Ui.GRIS, true);
            etat.setGravity(Gravity.CENTER);
            etat.setBackground(Ui.puce(this, coche ? 0x3322D3EE : 0, 0xFF2A3A52));
            etat.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 30), Ui.dp(this, 30)));
            carte.addView(etat);

            carte.setOnClickListener(v -> {
                // Toggling changes only lotsChoisis; the redraw rebuilds the banner and the cards
                // to match.
                if (coche) lotsChoisis.remove(nom); else lotsChoisis.add(nom);
                afficherOngletUsersRafraichir();
            });
            liste.addView(carte);
        }
        if (sansLot > 0) {
            liste.addView(message(sansLot + " compte(s) sans étiquette de lot, non listés ici.", Ui.GRIS));
        }
    }

    /** Reconstruit la liste depuis la dernière réponse du routeur, sans relire le réseau. */
    private void afficherOngletUsersRafraichir() {
        // rendreUsers stays null until the USERS tab has been built once.
        if (rendreUsers != null) rendreUsers.run();
    }

    /**
     * The count in the message and the delete list both come from the lots map passed in, so a
     * selected lot hidden by the current filter is neither counted nor deleted.
     */
    private void confirmerSuppressionLots(java.util.Map<String, java.util.List<JSONObject>> lots) {
        int comptes = 0;
        for (String n : lotsChoisis) comptes += lots.containsKey(n) ? lots.get(n).size() : 0;
        new AlertDialog.Builder(this)
                .setTitle("Supprimer " + lotsChoisis.size() + " lot(s)")
                .setMessage(comptes + " comptes seront retirés du routeur. "
                        + "Les tickets déjà vendus et utilisés cesseront de fonctionner.")
                .setPositiveButton("Supprimer", (d, w) -> {
                    java.util.List<JSONObject> cibles = new java.util.ArrayList<>();
                    for (String n : lotsChoisis) if (lots.containsKey(n)) cibles.addAll(lots.get(n));
                    supprimerComptes(cibles);
                })
                .setNegativeButton("Annuler", null).show();
    }

    /** Suppression en série des comptes d'un ou plusieurs lots. */
    private void supprimerComptes(java.util.List<JSONObject> cibles) {
        // Deletes one account per request, in order, using the .id from the last read. An account
        // without .id, or whose delete throws, is counted as refused and the loop goes on.
        // Afterwards the selection is cleared and tab 3 is rebuilt, which reads the accounts
        // again.
        montrerAttente("Suppression de " + cibles.size() + " comptes…");
        new Thread(() -> {
            int ok = 0, ko = 0;
            for (JSONObject u : cibles) {
                String id = u.optString(".id", "");
                if (id.isEmpty()) { ko++; continue; }
                try { api.supprimer("/ip/hotspot/user", id); ok++; } catch (Exception e) { ko++; }
            }
            final int nbOk = ok, nbKo = ko;
            runOnUiThread(() -> {
                cacherAttente();
                lotsChoisis.clear();
                Toast.makeText(this, nbOk + " comptes supprimés"
                        + (nbKo == 0 ? "" : " · " + nbKo + " refusés"), Toast.LENGTH_LONG).show();
                afficherOnglet(3);
            });
        }).start();
    }

    /**
     * Shows at most 250 matching accounts in router order. The filter is matched against the
     * lower-cased join of name, profile and comment. Reaching the cap adds a hint to refine the
     * search, and any JSON error replaces the list with an error line.
     */
    private void afficherUsers(LinearLayout liste, JSONArray arr, String f, String profilFixe) {
        liste.removeAllViews();
        int affiches = 0;
        try {
            for (int i = 0; i < arr.length() && affiches < 250; i++) {
                JSONObject u = arr.getJSONObject(i);
                String hay = (u.optString("name","") + " " + u.optString("profile","") + " " + u.optString("comment","")).toLowerCase();
                if (!f.isEmpty() && !hay.contains(f)) continue;
                liste.addView(ligneUser(u));
                affiches++;
            }
            if (affiches == 0) liste.addView(message("Aucun compte ne correspond.", Ui.DOUX));
            else if (affiches >= 250)
                liste.addView(message("250 premiers affichés — affine la recherche.", Ui.DOUX));
        } catch (Exception e) { liste.addView(message("Liste illisible.", Ui.ROUGE)); }
    }

    /**
     * An account whose disabled field is "true" is dimmed and flagged. Uptime is appended only
     * when the router gives one, and touching the row opens menuUser.
     */
    private View ligneUser(JSONObject u) {
        String nomU = u.optString("name", "");
        String prof = u.optString("profile", "");
        boolean off = "true".equals(u.optString("disabled"));

        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.HORIZONTAL);
        c.setGravity(Gravity.CENTER_VERTICAL);
        c.setBackground(Ui.carte(this));
        int pad = Ui.dp(this,12);
        c.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this,8);
        c.setLayoutParams(lp);

        LinearLayout texte = new LinearLayout(this);
        texte.setOrientation(LinearLayout.VERTICAL);
        texte.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView name = Ui.texte(this, nomU, 15, off ? Ui.GRIS : Ui.BLANC, true);
        name.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        texte.addView(name);
        String det = prof + (off ? "  ·  désactivé" : "")
                + (u.optString("uptime","").isEmpty() ? "" : "  ·  " + u.optString("uptime"));
        TextView d = Ui.texte(this, det, 11, off ? Ui.AMBRE : Ui.DOUX, false);
        d.setPadding(0, Ui.dp(this,3), 0, 0);
        texte.addView(d);
        c.addView(texte);
        c.addView(Ui.texte(this, "›", 20, Ui.CYAN, true));

        c.setOnClickListener(v -> menuUser(u));
        return c;
    }

    /**
     * Action 1 reads "Activer" or "Désactiver" from the account's current state. Index 3, like any
     * other index, deletes.
     */
    private void menuUser(JSONObject u) {
        String nomU = u.optString("name","");
        boolean off = "true".equals(u.optString("disabled"));
        String[] actions = {"Modifier", off ? "Activer" : "Désactiver", "Réinitialiser le compteur", "Supprimer"};
        new AlertDialog.Builder(this).setTitle(nomU).setItems(actions, (d, w) -> {
            switch (w) {
                case 0 -> editerUser(u);
                case 1 -> basculerUser(u, off);
                case 2 -> reinitialiserUser(nomU);
                default -> supprimerUser(nomU);
            }
        }).show();
    }

    /**
     * Pre-fills from the account that was read, or, for a new account, uses the profile picked in
     * the tickets tab. The old name is kept for the lookup at save time.
     */
    private void editerUser(final JSONObject original) {
        final boolean nouveau = original == null;
        final String ancien = nouveau ? "" : original.optString("name");
        LinearLayout f = new LinearLayout(this);
        f.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this,20);
        f.setPadding(pad, Ui.dp(this,8), pad, 0);

        EditText cNom = champ(f, "Nom d'utilisateur", ancien);
        EditText cMdp = champ(f, "Mot de passe (vide = identique au nom)", nouveau ? "" : original.optString("password"));
        EditText cProf= champ(f, "Profil", nouveau ? profilChoisi : original.optString("profile"));
        EditText cTemp= champ(f, "Limite de temps (ex : 3h)", nouveau ? "" : original.optString("limit-uptime"));
        EditText cCom = champ(f, "Commentaire", nouveau ? "" : original.optString("comment"));

        new AlertDialog.Builder(this)
                .setTitle(nouveau ? "Nouvel utilisateur" : "Modifier « " + ancien + " »")
                .setView(f)
                .setPositiveButton(nouveau ? "Créer" : "Enregistrer", (d, w) -> {
                    String n = cNom.getText().toString().trim();
                    if (n.isEmpty()) { Toast.makeText(this, "Le nom est obligatoire", Toast.LENGTH_SHORT).show(); return; }
                    enregistrerUser(nouveau, ancien, n, cMdp.getText().toString(),
                            cProf.getText().toString().trim(), cTemp.getText().toString().trim(),
                            cCom.getText().toString().trim());
                })
                .setNegativeButton("Annuler", null).show();
    }

    /**
     * The password falls back to the user name when left empty. Profile, time limit and comment
     * are sent only when filled. An edit finds the account id by its former name just before
     * writing, so renaming works.
     */
    private void enregistrerUser(boolean nouveau, String ancien, String n, String mdp, String prof, String temp, String com) {
        new Thread(() -> {
            try {
                java.util.Map<String, String> p = new java.util.LinkedHashMap<>();
                p.put("name", n);
                p.put("password", mdp.isEmpty() ? n : mdp);
                if (!prof.isEmpty()) p.put("profile", prof);
                if (!temp.isEmpty()) p.put("limit-uptime", temp);
                if (!com.isEmpty()) p.put("comment", com);
                if (nouveau) {
                    api.ajouter("/ip/hotspot/user", p);
                } else {
                    String id = api.id("/ip/hotspot/user/print", "name", ancien);
                    if (id == null) throw new Exception("compte introuvable");
                    api.modifier("/ip/hotspot/user", id, p);
                }
                runOnUiThread(() -> { Toast.makeText(this, nouveau?"Compte créé":"Compte enregistré", Toast.LENGTH_SHORT).show(); afficherOnglet(3); });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Refusé : " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * estOff is the state when the menu was built: a disabled account is sent disabled=no and an
     * enabled one disabled=yes. The id is looked up again by name instead of being taken from the
     * row.
     */
    private void basculerUser(JSONObject u, boolean estOff) {
        String nomU = u.optString("name","");
        new Thread(() -> {
            try {
                String id = api.id("/ip/hotspot/user/print", "name", nomU);
                if (id == null) throw new Exception("compte introuvable");
                java.util.Map<String,String> p = new java.util.LinkedHashMap<>();
                p.put("disabled", estOff ? "no" : "yes");
                api.modifier("/ip/hotspot/user", id, p);
                runOnUiThread(() -> { Toast.makeText(this, estOff?"Compte activé":"Compte désactivé", Toast.LENGTH_SHORT).show(); afficherOnglet(3); });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Échec : " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Sends the reset-counters command with the account id as an "=.id=" attribute word.
     */
    private void reinitialiserUser(String nomU) {
        new Thread(() -> {
            try {
                String id = api.id("/ip/hotspot/user/print", "name", nomU);
                if (id == null) throw new Exception("compte introuvable");
                api.commande("/ip/hotspot/user/reset-counters", "=.id=" + id);
                runOnUiThread(() -> Toast.makeText(this, "Compteur remis à zéro", Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Échec : " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Confirms first, then deletes by the id found from the name and rebuilds the USERS tab.
     */
    private void supprimerUser(String nomU) {
        new AlertDialog.Builder(this)
                .setTitle("Supprimer le compte")
                .setMessage("« " + nomU + " » sera retiré du routeur.")
                .setPositiveButton("Supprimer", (d, w) -> new Thread(() -> {
                    try {
                        String id = api.id("/ip/hotspot/user/print", "name", nomU);
                        if (id == null) throw new Exception("compte introuvable");
                        api.supprimer("/ip/hotspot/user", id);
                        runOnUiThread(() -> { Toast.makeText(this, "Compte supprimé", Toast.LENGTH_SHORT).show(); afficherOnglet(3); });
                    } catch (Exception e) {
                        runOnUiThread(() -> Toast.makeText(this, "Échec : " + e.getMessage(), Toast.LENGTH_LONG).show());
                    }
                }).start())
                .setNegativeButton("Annuler", null).show();
    }

    // ====================== PLUS =========================

    private void ongletPlus() {
        // Menu of sub-screens; each entry's Runnable opens one of them through ouvrirSousEcran.
        contenu.addView(Ui.section(this, "Surveillance"));
        contenu.addView(entree("Actifs maintenant", "Qui est connecté, et déconnexion", this::ecranActifs));
        contenu.addView(entree("Hôtes", "Appareils vus par le hotspot", this::ecranHotes));
        contenu.addView(entree("Cookies", "Sessions mémorisées", this::ecranCookies));
        contenu.addView(entree("IP bindings", "Exceptions par adresse MAC", this::ecranBindings));
        contenu.addView(Ui.section(this, "Rapports"));
        contenu.addView(entree("Ventes du jour", "Total encaissé, par profil", this::ecranVentes));
        contenu.addView(entree("Journal hotspot", "Dernières lignes du routeur", this::ecranJournal));
        contenu.addView(entree("Baux DHCP", "Adresses distribuées", this::ecranDhcp));
        contenu.addView(Ui.section(this, "Accès à distance"));
        // A non-empty "abo_"+host preference switches the remote-access entry to its resume
        // wording; both variants open ouvrirAbonnement.
        boolean dejaAbonne = !getSharedPreferences("mikhmon", android.content.Context.MODE_PRIVATE)
                .getString("abo_" + hote, "").isEmpty();
        contenu.addView(entree(dejaAbonne ? "Continuer mon installation VPN"
                        : "Passer sur notre réseau",
                dejaAbonne ? "Accès déjà ouvert pour ce routeur — reprendre l'installation"
                        : "Abonnement VPN Orbinet — 2 000 F/mois ou 15 000 F/an",
                this::ouvrirAbonnement));
        contenu.addView(Ui.section(this, "Système"));
        contenu.addView(entree("Redémarrer le routeur", "Coupe la session en cours", this::confirmerRedemarrage));
    }

    /**
     * Passes the same connection extras that onCreate reads, so the next screen can reach this
     * router.
     */
    private void ouvrirAbonnement() {
        Intent i = new Intent(this, AbonnementActivity.class);
        i.putExtra("nom", nom);
        i.putExtra("hote", hote);
        i.putExtra("port", port);
        i.putExtra("utilisateur", utilisateur);
        i.putExtra("motdepasse", motdepasse);
        startActivity(i);
    }

    /**
     * Card with a title, a detail line and a chevron; a touch anywhere on the card runs the
     * action.
     */
    private View entree(String titre, String detail, Runnable action) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.HORIZONTAL);
        c.setGravity(Gravity.CENTER_VERTICAL);
        c.setBackground(Ui.carte(this));
        int pad = Ui.dp(this,14);
        c.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this,8);
        c.setLayoutParams(lp);

        LinearLayout t = new LinearLayout(this);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        t.addView(Ui.texte(this, titre, 15, Ui.BLANC, true));
        TextView d = Ui.texte(this, detail, 11, Ui.DOUX, false);
        d.setPadding(0, Ui.dp(this,3), 0, 0);
        t.addView(d);
        c.addView(t);
        c.addView(Ui.texte(this, "›", 20, Ui.CYAN, true));
        c.setOnClickListener(v -> action.run());
        return c;
    }

    /** Monte la barre de retour d'un sous-écran et renvoie son corps. */
    private LinearLayout ouvrirSousEcran(String titre, String sous) {
        // Sets sousEcran before restyling, so no tab shows as active, then clears contenu. Both
        // this back arrow and the header's one return through afficherOnglet(ongletActif), which
        // rebuilds the tab and reads the router again. The returned zone starts with a loading
        // line that each caller replaces.
        sousEcran = true;
        rafraichirOnglets();
        contenu.removeAllViews();
        LinearLayout h = new LinearLayout(this);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(0, Ui.dp(this,14), 0, Ui.dp(this,10));
        TextView retour = Ui.texte(this, "‹", 26, Ui.CYAN, true);
        retour.setPadding(0, 0, Ui.dp(this,10), 0);
        retour.setOnClickListener(v -> {
            sousEcran = false;
            afficherOnglet(ongletActif);
        });
        h.addView(retour);

        LinearLayout tx = new LinearLayout(this);
        tx.setOrientation(LinearLayout.VERTICAL);
        tx.addView(Ui.texte(this, titre, 18, Ui.BLANC, true));
        if (sous != null && !sous.isEmpty())
            tx.addView(Ui.texte(this, sous, 11, Ui.DOUX, false));
        h.addView(tx);
        contenu.addView(h);

        LinearLayout zone = new LinearLayout(this);
        zone.setOrientation(LinearLayout.VERTICAL);
        contenu.addView(zone);
        zone.addView(chargement("Lecture…"));
        return zone;
    }

    /**
     * Lists current sessions, with the user as title and address, uptime and MAC as detail.
     * DÉCONNECTER removes the session by its .id through deconnecter, which reopens this screen.
     */
    private void ecranActifs() {
        LinearLayout zone = ouvrirSousEcran("Actifs", "Sessions en cours");
        montrerAttente("Lecture des sessions…");
        new Thread(() -> {
            try {
                JSONArray a = api.print("/ip/hotspot/active/print");
                runOnUiThread(() -> {
                    cacherAttente();
                    zone.removeAllViews();
                    if (a.length() == 0) { zone.addView(message("Personne n'est connecté.", Ui.DOUX)); return; }
                    for (int i = 0; i < a.length(); i++) {
                        JSONObject s = a.optJSONObject(i);
                        if (s == null) continue;
                        String nomU = s.optString("user");
                        String det = s.optString("address") + "  ·  " + s.optString("uptime") + "  ·  " + s.optString("mac-address");
                        LinearLayout c = carte();
                        c.addView(paire(nomU, det));
                        TextView dec = Ui.texte(this, "DÉCONNECTER", 10, Ui.ROUGE, true);
                        dec.setLetterSpacing(0.1f);
                        dec.setPadding(0, Ui.dp(this,8), 0, 0);
                        dec.setOnClickListener(v -> deconnecter(s.optString(".id"), nomU));
                        c.addView(dec);
                        zone.addView(c);
                    }
                });
            } catch (Exception e) { runOnUiThread(() -> { cacherAttente(); zone.removeAllViews(); zone.addView(message("Échec : " + e.getMessage(), Ui.ROUGE)); }); }
        }).start();
    }

    /**
     * Removing the active entry ends that session. The screen is rebuilt only on success, and a
     * failure leaves the list as it was.
     */
    private void deconnecter(String id, String nomU) {
        new Thread(() -> {
            try {
                api.supprimer("/ip/hotspot/active", id);
                runOnUiThread(() -> { Toast.makeText(this, nomU + " déconnecté", Toast.LENGTH_SHORT).show(); ecranActifs(); });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Échec : " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Shows at most 200 hosts, followed by a count of the rest. RETIRER deletes by .id through
     * supprimerLigne, which reopens this screen.
     */
    private void ecranHotes() {
        LinearLayout zone = ouvrirSousEcran("Hôtes", "Appareils vus par le hotspot");
        montrerAttente("Lecture des hôtes…");
        new Thread(() -> {
            try {
                JSONArray a = api.print("/ip/hotspot/host/print");
                runOnUiThread(() -> {
                    cacherAttente();
                    zone.removeAllViews();
                    if (a.length() == 0) { zone.addView(message("Aucun hôte mémorisé.", Ui.DOUX)); return; }
                    int max = Math.min(a.length(), 200);
                    for (int i = 0; i < max; i++) {
                        JSONObject h = a.optJSONObject(i);
                        if (h == null) continue;
                        String mac = h.optString("mac-address");
                        LinearLayout c = carte();
                        c.addView(paire(mac, h.optString("address") + "  ·  " + h.optString("to-address")));
                        TextView rm = Ui.texte(this, "RETIRER", 10, Ui.ROUGE, true);
                        rm.setLetterSpacing(0.1f);
                        rm.setPadding(0, Ui.dp(this,8), 0, 0);
                        rm.setOnClickListener(v -> supprimerLigne("/ip/hotspot/host", h.optString(".id"), "Hôte retiré", this::ecranHotes));
                        c.addView(rm);
                        zone.addView(c);
                    }
                    if (a.length() > max) zone.addView(message((a.length()-max) + " autres non affichés.", Ui.DOUX));
                });
            } catch (Exception e) { runOnUiThread(() -> { cacherAttente(); zone.removeAllViews(); zone.addView(message("Échec : " + e.getMessage(), Ui.ROUGE)); }); }
        }).start();
    }

    /**
     * Up to 200 cookies are drawn, and no count of the hidden ones is shown.
     */
    private void ecranCookies() {
        LinearLayout zone = ouvrirSousEcran("Cookies", "Sessions mémorisées par le hotspot");
        montrerAttente("Lecture des cookies…");
        new Thread(() -> {
            try {
                JSONArray a = api.print("/ip/hotspot/cookie/print");
                runOnUiThread(() -> {
                    cacherAttente();
                    zone.removeAllViews();
                    if (a.length() == 0) { zone.addView(message("Aucun cookie.", Ui.DOUX)); return; }
                    for (int i = 0; i < Math.min(a.length(), 200); i++) {
                        JSONObject ck = a.optJSONObject(i);
                        if (ck == null) continue;
                        LinearLayout c = carte();
                        c.addView(paire(ck.optString("user"), ck.optString("mac-address") + "  ·  " + ck.optString("domain")));
                        TextView rm = Ui.texte(this, "RETIRER", 10, Ui.ROUGE, true);
                        rm.setLetterSpacing(0.1f);
                        rm.setPadding(0, Ui.dp(this,8), 0, 0);
                        rm.setOnClickListener(v -> supprimerLigne("/ip/hotspot/cookie", ck.optString(".id"), "Cookie retiré", this::ecranCookies));
                        c.addView(rm);
                        zone.addView(c);
                    }
                });
            } catch (Exception e) { runOnUiThread(() -> { cacherAttente(); zone.removeAllViews(); zone.addView(message("Échec : " + e.getMessage(), Ui.ROUGE)); }); }
        }).start();
    }

    /**
     * The add button is drawn after the list even when the list is empty, so a first exception can
     * be created.
     */
    private void ecranBindings() {
        LinearLayout zone = ouvrirSousEcran("IP bindings", "Exceptions par adresse MAC");
        montrerAttente("Lecture des exceptions…");
        new Thread(() -> {
            try {
                JSONArray a = api.print("/ip/hotspot/ip-binding/print");
                runOnUiThread(() -> {
                    cacherAttente();
                    zone.removeAllViews();
                    if (a.length() == 0) zone.addView(message("Aucune exception déclarée.", Ui.DOUX));
                    for (int i = 0; i < a.length(); i++) {
                        JSONObject b = a.optJSONObject(i);
                        if (b == null) continue;
                        LinearLayout c = carte();
                        c.addView(paire(b.optString("mac-address","—"),
                                b.optString("type") + "  ·  " + b.optString("address") + "  ·  " + b.optString("comment")));
                        TextView rm = Ui.texte(this, "RETIRER", 10, Ui.ROUGE, true);
                        rm.setLetterSpacing(0.1f);
                        rm.setPadding(0, Ui.dp(this,8), 0, 0);
                        rm.setOnClickListener(v -> supprimerLigne("/ip/hotspot/ip-binding", b.optString(".id"), "Exception retirée", this::ecranBindings));
                        c.addView(rm);
                        zone.addView(c);
                    }
                    TextView ajout = Ui.bouton(this, "+  AJOUTER UNE EXCEPTION");
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = Ui.dp(this,14);
                    ajout.setLayoutParams(lp);
                    ajout.setOnClickListener(v -> formulaireBinding());
                    zone.addView(ajout);
                });
            } catch (Exception e) { runOnUiThread(() -> { cacherAttente(); zone.removeAllViews(); zone.addView(message("Échec : " + e.getMessage(), Ui.ROUGE)); }); }
        }).start();
    }

    /**
     * The MAC is always sent as typed; address and comment are sent only when filled, and an empty
     * type becomes "bypassed". The entry is created on a worker thread, and the list reopens on
     * success.
     */
    private void formulaireBinding() {
        LinearLayout f = new LinearLayout(this);
        f.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this,20);
        f.setPadding(pad, Ui.dp(this,8), pad, 0);
        EditText mac = champ(f, "Adresse MAC (AA:BB:CC:DD:EE:FF)", "");
        EditText ip  = champ(f, "Adresse IP (facultatif)", "");
        EditText typ = champ(f, "Type : bypassed ou blocked", "bypassed");
        EditText com = champ(f, "Commentaire", "");
        new AlertDialog.Builder(this).setTitle("Nouvelle exception").setView(f)
                .setPositiveButton("Ajouter", (d, w) -> new Thread(() -> {
                    try {
                        java.util.Map<String,String> p = new java.util.LinkedHashMap<>();
                        p.put("mac-address", mac.getText().toString().trim());
                        if (!ip.getText().toString().trim().isEmpty()) p.put("address", ip.getText().toString().trim());
                        p.put("type", typ.getText().toString().trim().isEmpty() ? "bypassed" : typ.getText().toString().trim());
                        if (!com.getText().toString().trim().isEmpty()) p.put("comment", com.getText().toString().trim());
                        api.ajouter("/ip/hotspot/ip-binding", p);
                        runOnUiThread(() -> { Toast.makeText(this, "Exception ajoutée", Toast.LENGTH_SHORT).show(); ecranBindings(); });
                    } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "Refusé : " + e.getMessage(), Toast.LENGTH_LONG).show()); }
                }).start())
                .setNegativeButton("Annuler", null).show();
    }

    // ---- Ventes : lecture des scripts de vente Mikhmon du routeur ----

    /** Une vente telle que Mikhmon l'enregistre dans le nom du script. */
    private static class Vente {
        /**
         * One parsed sale. The date stays text, for string comparison and grouping. The amount is
         * an int that is 0 when unreadable, and gerant is "" when unknown.
         */
        String date, heure, utilisateur, profil, gerant;
        int montant;
    }

    /** Ventes déjà lues, pour ne pas relancer le réseau à chaque retour sur l'écran. */
    private List<Vente> ventesLues;
    /** Filtre de période retenu : 0 = tout, 1 = aujourd'hui, 7, 30, -1 = ce mois. */
    private int filtreJours = 7;

    /**
     * Reuses ventesLues when present, so coming back or changing the period does not hit the
     * router. Only RÉESSAYER and ACTUALISER clear it.
     */
    private void ecranVentes() {
        LinearLayout zone = ouvrirSousEcran("Ventes",
                "Enregistrements Mikhmon du routeur · par gérant, profil et jour");
        if (ventesLues != null) { rendreVentes(zone); return; }
        chargerVentes(zone);
    }

    /**
     * Reads only the names of scripts whose comment is "mikhmon", using a query word and a
     * proplist word, then the names and comments of all accounts.
     */
    private void chargerVentes(LinearLayout zone) {
        montrerAttente("Lecture des ventes…");
        new Thread(() -> {
            try {
                // Les enregistrements Mikhmon se reconnaissent à leur commentaire « mikhmon ».
                JSONArray scripts = api.print("/system/script/print", "?comment=mikhmon", "=.proplist=name");

                // Les comptes portent aussi le gérant : sert de secours pour les codes absents
                // du journal local.
                Map<String, String> gerantParCompte = new LinkedHashMap<>();
                // A failed account read is ignored; distributors then come from the local log
                // alone.
                try {
                    JSONArray users = api.print("/ip/hotspot/user/print", "=.proplist=name,comment");
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject u = users.getJSONObject(i);
                        gerantParCompte.put(u.optString("name"), gerantDe(u.optString("comment")));
                    }
                } catch (Exception ignore) {}

                // Le journal local est consulté en premier.
                Map<String, String> gerantParCode = gerantsEnregistres();

                List<Vente> lues = new ArrayList<>();
                for (int i = 0; i < scripts.length(); i++) {
                    String brut = scripts.getJSONObject(i).optString("name");
                    // Split on "-|-" with limit -1, so trailing empty fields are kept and
                    // positions stay fixed. Fewer than four fields means the script is skipped.
                    // Field 0 is the date, 1 the time, 2 the user, 3 the amount and 7 the profile,
                    // or "?" when absent.
                    String[] p = brut.split("-\\|-", -1);
                    if (p.length < 4) continue; // pas un enregistrement de vente
                    Vente v = new Vente();
                    v.date = p[0].trim();
                    v.heure = p.length > 1 ? p[1].trim() : "";
                    v.utilisateur = p.length > 2 ? p[2].trim() : "";
                    try { v.montant = Integer.parseInt(p[3].trim()); } catch (Exception e) { v.montant = 0; }
                    // le profil est au huitième champ
                    v.profil = p.length > 7 ? p[7].trim() : "?";
                    // The local code log is checked first, then the G: part of the account
                    // comment. A sale whose account is gone and has no log entry stays
                    // unattributed.
                    String g = gerantParCode.get(v.utilisateur);
                    if (g == null || g.isEmpty()) g = gerantParCompte.get(v.utilisateur);
                    v.gerant = g != null ? g : "";
                    lues.add(v);
                }
                runOnUiThread(() -> {
                    cacherAttente();
                    ventesLues = lues;
                    rendreVentes(zone);
                });
            } catch (Exception e) {
                runOnUiThread(() -> { cacherAttente(); zone.removeAllViews();
                    zone.addView(message("Échec de lecture : " + e.getMessage(), Ui.ROUGE));
                    zone.addView(boutonReessayerVentes(zone)); });
            }
        }).start();
    }

    /**
     * RÉESSAYER clears the cached sales and reloads into the same zone.
     */
    private TextView boutonReessayerVentes(LinearLayout zone) {
        TextView r = Ui.boutonFantome(this, "RÉESSAYER");
        r.setOnClickListener(v -> { ventesLues = null; zone.removeAllViews(); chargerVentes(zone); });
        return r;
    }

    /** Date de début selon le filtre retenu, au format yyyy-MM-dd. */
    private String limitePeriode() {
        // Returns the first date to keep, as yyyy-MM-dd. 0 gives "0000-00-00", which every date in
        // that form passes; -1 gives the first of the current month; n days subtracts n - 1, so 1
        // is today and 7 covers today and the six days before.
        if (filtreJours == 0) return "0000-00-00";
        Calendar cal = Calendar.getInstance();
        if (filtreJours == -1) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            cal.add(Calendar.DAY_OF_MONTH, -(filtreJours - 1));
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE).format(cal.getTime());
    }

    /**
     * Redraws everything from ventesLues: period chips, totals for the period, then breakdowns by
     * distributor, profile and day. Changing the period only calls this again, without a network
     * read.
     */
    private void rendreVentes(LinearLayout zone) {
        zone.removeAllViews();
        if (ventesLues.isEmpty()) {
            zone.addView(message("Aucune vente enregistrée sur ce routeur.\n\n"
                    + "Les ventes apparaissent quand les profils portent le script "
                    + "d'enregistrement de Mikhmon.", Ui.DOUX));
            return;
        }

        // Filtre de période : un toucher, pas de date à saisir.
        FluxLayout filtres = new FluxLayout(this);
        // Each row pairs a filter value with its label in nomsFiltre, by index.
        int[][] cles = {{1,1},{7,7},{30,30},{-1,-1},{0,0}};
        String[] nomsFiltre = {"Aujourd'hui", "7 jours", "30 jours", "Ce mois", "Tout"};
        for (int k = 0; k < cles.length; k++) {
            final int jours = cles[k][0];
            boolean actif = filtreJours == jours;
            TextView t = Ui.texte(this, nomsFiltre[k], 12, actif ? 0xFF04121A : Ui.BLANC, true);
            t.setPadding(Ui.dp(this,14), Ui.dp(this,8), Ui.dp(this,14), Ui.dp(this,8));
            t.setBackground(actif ? Ui.degrade(this, Ui.CYAN, Ui.VIOLET, 999)
                                  : Ui.puce(this, 0, 0xFF2A3A52));
            t.setOnClickListener(v -> { filtreJours = jours; rendreVentes(zone); });
            filtres.addView(t);
        }
        zone.addView(filtres);
        zone.addView(Ui.espace(this, 10));

        // Totaux sur le filtre retenu.
        String limite = limitePeriode();
        // Dates are compared as strings, which follows calendar order only when v.date has the
        // same yyyy-MM-dd form as the limit.
        List<Vente> filtrees = new ArrayList<>();
        int total = 0;
        for (Vente v : ventesLues) {
            if (v.date.compareTo(limite) < 0) continue;
            filtrees.add(v);
            total += v.montant;
        }
        int tickets = filtrees.size();
        // The average is rounded to the nearest unit: 2 500 F over 3 tickets is 833.33, shown as
        // 833 F. No tickets gives 0 instead of dividing by zero.
        int panier = tickets == 0 ? 0 : Math.round((float) total / tickets);

        zone.addView(grille3("RECETTES", total + " F",
                "TICKETS", String.valueOf(tickets),
                "PANIER MOYEN", panier + " F"));
        zone.addView(Ui.espace(this, 14));

        // When all sales fall outside the period, the totals show zeros and the retry button stays
        // reachable.
        if (filtrees.isEmpty()) {
            zone.addView(message("Aucune vente sur cette période.", Ui.DOUX));
            zone.addView(boutonReessayerVentes(zone));
            return;
        }

        // Répartitions : par gérant, par profil, par jour.
        Map<String, int[]> parGerant = new LinkedHashMap<>(); // {montant, tickets}
        // Each map value is {amount, count}, updated in place. parJour sorts its keys in reverse,
        // so the newest day comes first.
        Map<String, int[]> parProfil = new LinkedHashMap<>();
        Map<String, int[]> parJour = new TreeMap<>(java.util.Collections.reverseOrder());
        for (Vente v : filtrees) {
            // Sales without a distributor are grouped under "non attribué", which is later drawn
            // dimmed.
            String g = v.gerant.isEmpty() ? "non attribué" : v.gerant;
            int[] gt = parGerant.containsKey(g) ? parGerant.get(g) : new int[]{0,0};
            gt[0] += v.montant; gt[1]++; parGerant.put(g, gt);

            int[] pt = parProfil.containsKey(v.profil) ? parProfil.get(v.profil) : new int[]{0,0};
            pt[0] += v.montant; pt[1]++; parProfil.put(v.profil, pt);

            int[] jt = parJour.containsKey(v.date) ? parJour.get(v.date) : new int[]{0,0};
            jt[0] += v.montant; jt[1]++; parJour.put(v.date, jt);
        }

        zone.addView(Ui.section(this, "Par distributeur"));
        for (Map.Entry<String, int[]> e : trierParMontant(parGerant))
            zone.addView(ligneRapport(e.getKey(), e.getValue()[1] + " ticket(s)",
                    e.getValue()[0] + " F", "non attribué".equals(e.getKey())));

        zone.addView(Ui.section(this, "Par profil"));
        for (Map.Entry<String, int[]> e : trierParMontant(parProfil))
            zone.addView(ligneRapport(e.getKey(), e.getValue()[1] + " ticket(s)",
                    e.getValue()[0] + " F", false));

        zone.addView(Ui.section(this, "Par jour"));
        int nbJours = 0;
        for (Map.Entry<String, int[]> e : parJour.entrySet()) {
            // At most 14 day rows. The check runs before drawing, so the 15th entry ends the loop.
            if (nbJours++ >= 14) break; // 14 jours au plus
            zone.addView(ligneRapport(jourLisible(e.getKey()),
                    e.getValue()[1] + " ticket(s)", e.getValue()[0] + " F", false));
        }

        TextView rafraichir = Ui.boutonFantome(this, "ACTUALISER");
        rafraichir.setOnClickListener(v -> { ventesLues = null; zone.removeAllViews(); chargerVentes(zone); });
        zone.addView(Ui.espace(this, 16));
        zone.addView(rafraichir);
        zone.addView(Ui.espace(this, 24));
        zone.addView(Ui.texte(this, "Source : scripts Mikhmon du routeur. Une vente reste "
                + "comptée ici même si le compte a été supprimé depuis.", 11, Ui.GRIS, false));
    }

    /** Entrées triées du montant le plus haut au plus bas. */
    private List<Map.Entry<String, int[]>> trierParMontant(Map<String, int[]> m) {
        // Sorts a copy of the entries by amount, highest first. Collections.sort is stable, so
        // ties keep their map order.
        List<Map.Entry<String, int[]>> l = new ArrayList<>(m.entrySet());
        java.util.Collections.sort(l, (a, b) -> Integer.compare(b.getValue()[0], a.getValue()[0]));
        return l;
    }

    /**
     * Card with the label and detail on the left and the amount on the right. grisee dims both
     * texts for the "non attribué" row.
     */
    private View ligneRapport(String libelle, String detail, String montant, boolean grisee) {
        LinearLayout c = carte();
        LinearLayout d = new LinearLayout(this);
        d.setOrientation(LinearLayout.VERTICAL);
        d.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        d.addView(Ui.texte(this, libelle, 14, grisee ? Ui.DOUX : Ui.BLANC, true));
        d.addView(Ui.texte(this, detail, 11, Ui.GRIS, false));
        c.addView(d);
        c.addView(Ui.texte(this, montant, 14, grisee ? Ui.DOUX : Ui.CYAN, true));
        return c;
    }

    /** « yyyy-MM-dd » → « EEE d MMM » en français ; la date brute si elle est illisible. */
    private String jourLisible(String ymd) {
        // Parses and formats with the French locale. Input that cannot be parsed is returned
        // unchanged.
        try {
            java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
            java.text.SimpleDateFormat beau = new java.text.SimpleDateFormat("EEE d MMM", Locale.FRANCE);
            java.util.Date d = iso.parse(ymd);
            if (d != null) return beau.format(d);
        } catch (Exception ignore) {}
        return ymd;
    }

    /**
     * Shows the last 80 log lines, newest first. With 200 lines, debut is 120 and the loop runs
     * from index 199 down to 120.
     */
    private void ecranJournal() {
        LinearLayout zone = ouvrirSousEcran("Journal", "Dernières lignes du routeur");
        montrerAttente("Lecture du journal…");
        new Thread(() -> {
            try {
                JSONArray a = api.print("/log/print");
                runOnUiThread(() -> {
                    cacherAttente();
                    zone.removeAllViews();
                    if (a.length() == 0) { zone.addView(message("Journal vide.", Ui.DOUX)); return; }
                    int debut = Math.max(0, a.length() - 80);
                    for (int i = a.length()-1; i >= debut; i--) {
                        JSONObject l = a.optJSONObject(i);
                        if (l == null) continue;
                        String txt = l.optString("time") + "  " + l.optString("topics") + "\n" + l.optString("message");
                        LinearLayout c = carte();
                        TextView t = Ui.texte(this, txt, 11, Ui.DOUX, false);
                        t.setTypeface(Typeface.MONOSPACE);
                        c.addView(t);
                        zone.addView(c);
                    }
                });
            } catch (Exception e) { runOnUiThread(() -> { cacherAttente(); zone.removeAllViews(); zone.addView(message("Échec : " + e.getMessage(), Ui.ROUGE)); }); }
        }).start();
    }

    /**
     * At most 150 leases, with the address as title and the host name and status beneath.
     */
    private void ecranDhcp() {
        LinearLayout zone = ouvrirSousEcran("Baux DHCP", "Adresses distribuées");
        montrerAttente("Lecture des baux…");
        new Thread(() -> {
            try {
                JSONArray a = api.print("/ip/dhcp-server/lease/print");
                runOnUiThread(() -> {
                    cacherAttente();
                    zone.removeAllViews();
                    if (a.length() == 0) { zone.addView(message("Aucun bail.", Ui.DOUX)); return; }
                    for (int i = 0; i < Math.min(a.length(), 150); i++) {
                        JSONObject b = a.optJSONObject(i);
                        if (b == null) continue;
                        LinearLayout c = carte();
                        c.addView(paire(b.optString("address"),
                                b.optString("host-name","—") + "  ·  " + b.optString("status")));
                        zone.addView(c);
                    }
                });
            } catch (Exception e) { runOnUiThread(() -> { cacherAttente(); zone.removeAllViews(); zone.addView(message("Échec : " + e.getMessage(), Ui.ROUGE)); }); }
        }).start();
    }

    /**
     * Sends the reboot command only after confirmation; the screen itself stays open.
     */
    private void confirmerRedemarrage() {
        new AlertDialog.Builder(this)
                .setTitle("Redémarrer le routeur")
                .setMessage("Les clients connectés seront coupés quelques instants.")
                .setPositiveButton("Redémarrer", (d, w) -> new Thread(() -> {
                    try {
                        api.commande("/system/reboot");
                        runOnUiThread(() -> Toast.makeText(this, "Redémarrage demandé", Toast.LENGTH_LONG).show());
                    } catch (Exception e) {
                        // une erreur est signalée de la même façon que la réussite
                        runOnUiThread(() -> Toast.makeText(this, "Redémarrage demandé", Toast.LENGTH_LONG).show());
                    }
                }).start())
                .setNegativeButton("Annuler", null).show();
    }

    /** Suppression générique d'une ligne de liste, suivie d'un rafraîchissement. */
    private void supprimerLigne(String chemin, String id, String confirm, Runnable rafraichir) {
        // Shared by the host, cookie and binding screens. It deletes the row by .id on a worker
        // thread and runs the given Runnable on success to reopen the sub-screen.
        new Thread(() -> {
            try {
                api.supprimer(chemin, id);
                runOnUiThread(() -> { Toast.makeText(this, confirm, Toast.LENGTH_SHORT).show(); rafraichir.run(); });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Échec : " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Natif.ping gives the round trip in ms, or a negative value when the host cannot be reached.
     */
    private void testerLiaison() {
        Toast.makeText(this, "Test de la liaison…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            long ms = Natif.ping(hote, port);
            runOnUiThread(() -> Toast.makeText(this,
                    ms < 0 ? "Injoignable sur " + hote + ":" + port : "Joignable · " + ms + " ms",
                    Toast.LENGTH_SHORT).show());
        }).start();
    }

    // ---------------- Primitives ----------------

    private LinearLayout carte() {
        // Plain vertical card with an 8 dp bottom gap, used by lists and sub-screens.
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(Ui.carte(this));
        int p = Ui.dp(this,13);
        c.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this,8);
        c.setLayoutParams(lp);
        return c;
    }

    /**
     * The detail line is omitted when null, blank or "—", so empty router fields do not leave
     * blank rows.
     */
    private View paire(String titre, String detail) {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        TextView t = Ui.texte(this, titre, 13, Ui.BLANC, true);
        t.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        l.addView(t);
        if (detail != null && !detail.trim().isEmpty() && !"—".equals(detail.trim())) {
            TextView d = Ui.texte(this, detail, 11, Ui.DOUX, false);
            d.setPadding(0, Ui.dp(this,3), 0, 0);
            l.addView(d);
        }
        return l;
    }

    /**
     * Two equal-weight tiles separated by a 10 dp spacer.
     */
    private View grille2(String l1, String v1, String l2, String v2) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout t1 = Ui.tuile(this, l1, v1);
        t1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(t1);
        View sep = new View(this);
        sep.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this,10), 1));
        row.addView(sep);
        LinearLayout t2 = Ui.tuile(this, l2, v2);
        t2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(t2);
        return row;
    }

    /**
     * Three equal-weight tiles, each with a 6 dp right margin.
     */
    private View grille3(String l1, String v1, String l2, String v2, String l3, String v3) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        String[][] d = {{l1,v1},{l2,v2},{l3,v3}};
        for (String[] e : d) {
            LinearLayout tu = Ui.tuile(this, e[0], e[1]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.rightMargin = Ui.dp(this,6);
            tu.setLayoutParams(lp);
            row.addView(tu);
        }
        return row;
    }

    /**
     * Placeholder line shown while a read is in progress; callers remove it once the answer
     * arrives.
     */
    private TextView chargement(String msg) {
        TextView t = Ui.texte(this, msg, 12, Ui.DOUX, false);
        t.setPadding(0, Ui.dp(this,10), 0, Ui.dp(this,10));
        return t;
    }

    /**
     * One-colour message line used for empty lists, errors and hints.
     */
    private TextView message(String msg, int couleur) {
        TextView t = Ui.texte(this, msg, 13, couleur, false);
        t.setPadding(0, Ui.dp(this,8), 0, Ui.dp(this,8));
        return t;
    }

    /**
     * Single-line field appended to parent. Text is set only when non-empty, so the hint stays
     * visible for blank values.
     */
    private EditText champ(LinearLayout parent, String indice, String valeur) {
        EditText e = new EditText(this);
        e.setHint(indice);
        if (valeur != null && !valeur.isEmpty()) e.setText(valeur);
        e.setTextColor(Ui.BLANC);
        e.setHintTextColor(Ui.GRIS);
        e.setTextSize(14);
        e.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this,4);
        e.setLayoutParams(lp);
        parent.addView(e);
        return e;
    }
}
