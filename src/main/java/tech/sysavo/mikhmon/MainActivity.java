/*
 * Keeps a user-entered list of routers in SharedPreferences as a JSON array and rebuilds the whole
 * screen in code from that list after every change. Startup runs through demarrer. It loads the
 * list, builds the views, starts background threads for announcements and update checks, and then
 * starts the session service after a delay. Every background result is posted back to the UI
 * thread before it touches views or the in-memory list. Every change follows the same sequence:
 * modify routeurs, enregistrer, chargerRouteurs, construire. That keeps the stored order, the
 * in-memory order and the screen in step. The search field, duplicate cleaner, edit form and
 * long-press menu all feed this cycle.
 */
package tech.sysavo.mikhmon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Écran principal : liste des routeurs enregistrés, recherche, ajout et
 * ouverture de la console d'un routeur.
 */
public class MainActivity extends Activity {

    /**
     * Name of the preferences file. The router list lives under the key "ajoutes" and the time of
     * the last automatic update check under "maj_derniere_verif".
     */
    private static final String PREFS = "mikhmon";

    /**
     * Assigned in demarrer before the first chargerRouteurs call. Every read and write of the list
     * goes through it, so the list methods need demarrer to have run first.
     */
    private SharedPreferences prefs;
    /**
     * Root container from the layout. construire empties it and refills it with the header, the
     * scrolling list and the bottom button on every rebuild.
     */
    private LinearLayout zone;

    /**
     * Routeurs ajoutés à la main. Chacun est un objet JSON :
     * {nom, hote, port, utilisateur, motdepasse}.
     */
    private final List<JSONObject> routeurs = new ArrayList<>();

    /**
     * Any Throwable from demarrer replaces the screen with the trace view instead of crashing the
     * activity. Steps of demarrer after the failing one simply do not run.
     */
    @Override
    protected void onCreate(Bundle b) {
        // Journal installé avant tout, pour garder la trace d'un plantage au démarrage.
        super.onCreate(b);
        JournalErreur.installer(this);
        try {
            demarrer();
        } catch (Throwable t) {
            afficherErreurFatale(t);
        }
    }

    private void demarrer() {
        // Recorded before setContentView, so a failure while inflating the layout leaves this step
        // as the last one in the journal.
        JournalErreur.etape(this, "1 vue posée");
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        zone = findViewById(R.id.zone);

        // Boutons du bas — chacun est relié à son écran.
        findViewById(R.id.ajouter).setOnClickListener(v -> demanderAjout());
        findViewById(R.id.transfert).setOnClickListener(v ->
                startActivity(new Intent(this, TransfertActivity.class)));
        // Toucher le logo recharge la liste.
        findViewById(R.id.logo).setOnClickListener(v -> { chargerRouteurs(); construire(); });

        JournalErreur.etape(this, "2 prêt");
        // Load then build is the standard refresh pair. construire reads routeurs and the search
        // field, so it must come after the load.
        chargerRouteurs();
        construire();
        JournalErreur.etape(this, "3 affiché");
        // Prépare les canaux de notification.
        Outils.preparerCanaux(this);
        // Annonces & maj : réseau en arrière-plan.
        interrogerServeur();
        // majAutomatique and interrogerServeur can both call Maj.verifier. Each runs on its own
        // thread and changes views only through runOnUiThread.
        majAutomatique();
        // Démarre le service de session une fois l'écran posé.
        new Handler(getMainLooper()).postDelayed(this::demarrerSession, 1200);
        // Called last, so any crash dialog sits above the freshly built list.
        montrerDernierPlantage();
    }

    /**
     * Empreinte des adresses du téléphone : au retour à l'écran, la liste n'est
     * reconstruite que si ces adresses ont changé.
     */
    private String empreinteReseau = "";

    /**
     * On the first resume after onCreate the fingerprint is still empty, so it is only recorded
     * and the list built by demarrer is kept. Later resumes rebuild only when the joined address
     * string differs, for example after the phone joins another Wi-Fi network. That change can
     * alter the local badges and the "Sur ce réseau" count. Errors during that rebuild are
     * swallowed so resuming never fails.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String avant = String.join(",", Reseau.adresses());
        if (empreinteReseau.isEmpty()) { empreinteReseau = avant; return; }
        if (avant.equals(empreinteReseau)) return;
        empreinteReseau = avant;
        try { chargerRouteurs(); construire(); } catch (Throwable ignore) { /* jamais bloquant */ }
    }

    // ===========================================================
    //  PERSISTANCE — la liste survit au redémarrage de l'appli
    // ===========================================================

    /** Relit la liste enregistrée et remplit {@link #routeurs}. */
    private void chargerRouteurs() {
        // Cleared first so a reload never appends to an earlier copy. If the stored JSON cannot be
        // parsed, the list stays empty.
        routeurs.clear();
        try {
            JSONArray tab = new JSONArray(prefs.getString("ajoutes", "[]"));
            // Lecture à rebours : le dernier élément stocké arrive en tête de liste.
            for (int i = tab.length() - 1; i >= 0; i--) {
                // optJSONObject returns null for entries that are not objects, and those are
                // skipped instead of aborting the load. Stored [A, B, C] becomes routeurs [C, B,
                // A].
                JSONObject o = tab.optJSONObject(i);
                if (o != null) routeurs.add(o);
            }
        } catch (Exception ignore) { /* liste vide au premier lancement */ }
    }

    /** Écrit {@link #routeurs} dans les préférences. */
    private void enregistrer() {
        // Stockage dans l'ordre inverse de la liste affichée (la lecture inverse à nouveau).
        JSONArray tab = new JSONArray();
        // Example: after an add, routeurs [N, C, B, A] is stored as [A, B, C, N]. chargerRouteurs
        // turns it back into [N, C, B, A], so the newest entry sits last in storage and first on
        // screen.
        for (int i = routeurs.size() - 1; i >= 0; i--) tab.put(routeurs.get(i));
        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // chargerRouteurs calls that follow already read the new array.
        prefs.edit().putString("ajoutes", tab.toString()).apply();
    }

    // ===========================================================
    //  LISTE DES ROUTEURS
    // ===========================================================

    private void construire() {
        // Every rebuild starts from an empty root and recreates the header, cards and button from
        // current state. Only the search field object survives, because barreRecherche reuses it.
        zone.removeAllViews();
        zone.addView(entete());

        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 18);
        box.setPadding(pad, 0, pad, Ui.dp(this, 18));

        // Centrale des annonces — un bandeau par annonce non vue.
        for (Annonces.Message m : annoncesNouvelles) box.addView(Annonces.carte(this, m));
        // Bandeau de mise à jour connue.
        android.view.View bandeau = MajMain.bandeau(this, MajMain.derniereConnue(this));
        // The known update is looked up on every rebuild. A null bandeau means no banner is added.
        if (bandeau != null) box.addView(bandeau);

        // recherche is normally created by entete just above; a null field or a blank query lists
        // every router. Matching is a lowercase substring test over "nom hote port".
        String q = recherche == null ? "" : recherche.getText().toString().trim().toLowerCase();
        int affiches = 0;
        for (JSONObject r : routeurs) {
            String nom = r.optString("nom", "—");
            String hote = r.optString("hote", "");
            String port = r.optString("port", "");
            if (!q.isEmpty() && !(nom + " " + hote + " " + port).toLowerCase().contains(q)) continue;
            box.addView(carte(r));
            affiches++;
        }
        // affiches counts only the cards actually drawn. The empty-state card therefore appears
        // both when nothing is saved and when the filter hides everything.
        if (affiches == 0) box.addView(etatVide());

        // Doublons : une rangée propose de nettoyer sans qu'on ait à le chercher.
        int doublons = compterDoublons();
        // Duplicates are counted over the whole list, not the filtered one, so the row can appear
        // while a search hides the copies.
        if (doublons > 0) box.addView(rangeeDoublons(doublons));

        scroll.addView(box);
        // Height 0 with weight 1 makes the scroll view take all the space between the header and
        // the fixed bottom button.
        zone.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // BAS FIXE — bouton principal toujours visible, au pouce.
        zone.addView(boutonAjouter());
    }

    // ================================================================
    //  DOUBLONS — recherche EXACTE, suppression après
    //  confirmation.
    // ================================================================

    /** Identité d'un routeur : nom + hôte + port + utilisateur, normalisés. */
    private static String signature(JSONObject r) {
        String s = (r.optString("nom") + "|" + r.optString("hote") + "|"
                + r.optString("port") + "|" + r.optString("utilisateur")).trim();
        return s.toLowerCase(java.util.Locale.FRANCE).replaceAll("\\s+", " ");
    }

    /** Nombre de routeurs en double (les premiers exemplaires ne comptent pas). */
    private int compterDoublons() {
        Set<String> vus = new HashSet<>();
        int n = 0;
        // Each signature adds one after its first occurrence, so [A, A, B, A] gives 2. Order does
        // not change this count, so it matches what nettoyerDoublons removes.
        for (JSONObject r : routeurs) if (!vus.add(signature(r))) n++;
        return n;
    }

    /**
     * n is fixed when the row is built and feeds only the texts. The removal recounts through
     * nettoyerDoublons.
     */
    private android.view.View rangeeDoublons(int n) {
        LinearLayout ligne = new LinearLayout(this);
        ligne.setOrientation(LinearLayout.HORIZONTAL);
        ligne.setGravity(android.view.Gravity.CENTER_VERTICAL);
        ligne.setBackground(Ui.carte(this));
        int p = Ui.dp(this, 13);
        ligne.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 8);
        ligne.setLayoutParams(lp);

        TextView info = Ui.texte(this, n + " routeur" + (n > 1 ? "s" : "") + " en double",
                12, Ui.DOUX, false);
        ligne.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView act = Ui.texte(this, "NETTOYER", 11, Ui.CYAN, true);
        act.setLetterSpacing(.08f);
        act.setOnClickListener(v -> {
            // Consentement explicite : rien n'est supprimé sans un mot de l'utilisateur.
            new AlertDialog.Builder(this)
                .setTitle("Retirer " + n + " doublon" + (n > 1 ? "s" : "") + " ?")
                .setMessage("Les routeurs enregistrés plusieurs fois à l'identique "
                    + "sont ramenés à un seul. Les autres ne sont pas touchés.")
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Nettoyer", (d, w) -> {
                    // Afterwards the list is saved, reloaded and redrawn. The row disappears
                    // because compterDoublons now returns zero. The toast reports retires, the
                    // number actually removed.
                    int retires = nettoyerDoublons();
                    enregistrer(); chargerRouteurs(); construire();
                    Toast.makeText(this,
                        retires + " doublon" + (retires > 1 ? "s" : "") + " retiré"
                            + (retires > 1 ? "s" : ""), Toast.LENGTH_SHORT).show();
                })
                .show();
        });
        ligne.addView(act);
        return ligne;
    }

    /** Supprime les exemplaires superflus ; retourne leur nombre. */
    private int nettoyerDoublons() {
        Set<String> vus = new HashSet<>();
        int n = 0;
        // On parcourt du plus ancien au plus récent pour conserver le PREMIER ajouté.
        for (int i = routeurs.size() - 1; i >= 0; i--) {
            // The displayed list is newest first, so walking from the end registers the oldest
            // copy's signature and drops later additions. Removing at i shifts only elements after
            // i, which were already visited, so the descending loop skips nothing. Example: [X2,
            // B, X1], where X1 is older: X1 is kept, B is kept, X2 is removed, giving [B, X1] and
            // n = 1.
            if (!vus.add(signature(routeurs.get(i)))) { routeurs.remove(i); n++; }
        }
        return n;
    }

    /** En-tête fixe : titre + compteur, recherche en haut. */
    private View entete() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(Ui.degrade(this, Ui.FOND_HAUT, Ui.FOND, 0));
        int pad = Ui.dp(this, 18);
        box.setPadding(pad, Ui.dp(this, 10), pad, Ui.dp(this, 14));

        TextView conn = Ui.texte(this, "CONSOLE LOCALE · HORS LIGNE", 10, Ui.CYAN, true);
        conn.setLetterSpacing(.2f);
        box.addView(conn);

        TextView titre = Ui.texte(this, "Consoles", 30, Ui.BLANC, true);
        titre.setPadding(0, Ui.dp(this, 6), 0, 0);
        box.addView(titre);

        // Uses the full list size, not the number of cards left by the search filter.
        TextView sous = Ui.texte(this, routeurs.size() + " routeur" + (routeurs.size() > 1 ? "s" : "")
                + " · réseau local ou distant", 12, Ui.DOUX, false);
        sous.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 14));
        box.addView(sous);

        // Cartes d'état d'un tableau de bord.
        LinearLayout stats = new LinearLayout(this);
        stats.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout s1 = Ui.tuile(this, "Routeurs", String.valueOf(routeurs.size()));
        s1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        stats.addView(s1);
        View gap = new View(this);
        gap.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 10), 1));
        stats.addView(gap);
        // Evaluated at build time against the phone's current network, so a rebuild after a
        // network change can give a different count.
        int locaux = nombreLocaux();
        LinearLayout s2 = Ui.tuile(this, "Sur ce réseau", String.valueOf(locaux));
        s2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        stats.addView(s2);
        box.addView(stats);

        // Version installée, avec la vérification de mise à jour à la demande.
        LinearLayout bas = new LinearLayout(this);
        bas.setOrientation(LinearLayout.HORIZONTAL);
        bas.setGravity(android.view.Gravity.CENTER_VERTICAL);
        bas.setPadding(0, Ui.dp(this, 12), 0, 0);
        TextView ver = Ui.texte(this, "v" + Maj.versionInstallee(this), 10, Ui.GRIS, false);
        ver.setTypeface(android.graphics.Typeface.create("monospace", android.graphics.Typeface.NORMAL));
        ver.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bas.addView(ver);

        TextView maj = Ui.texte(this, "VÉRIFIER LA MAJ", 9, Ui.CYAN, true);
        maj.setLetterSpacing(.1f);
        maj.setPadding(Ui.dp(this, 10), Ui.dp(this, 7), Ui.dp(this, 10), Ui.dp(this, 7));
        maj.setBackground(Ui.puce(this, 0x2222D3EE, 0));
        // Here MajMain.verifier receives this label as its second argument; onNewIntent passes
        // null instead.
        maj.setOnClickListener(v -> MajMain.verifier(this, maj, true));
        bas.addView(maj);

        TextView apropos = Ui.texte(this, "À PROPOS", 9, Ui.DOUX, true);
        apropos.setLetterSpacing(.1f);
        apropos.setPadding(Ui.dp(this, 10), Ui.dp(this, 7), Ui.dp(this, 10), Ui.dp(this, 7));
        apropos.setBackground(Ui.puce(this, 0x00000000, 0xFF2A3A52));
        LinearLayout.LayoutParams lpA = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpA.leftMargin = Ui.dp(this, 8);
        apropos.setLayoutParams(lpA);
        apropos.setOnClickListener(v -> startActivity(new Intent(this, APropos.class)));
        bas.addView(apropos);
        box.addView(bas);

        box.addView(barreRecherche());
        return box;
    }

    /** Nombre de routeurs situés sur le réseau local de ce téléphone. */
    private int nombreLocaux() {
        // Uses the same test as the card badge, so with no search active the tile equals the
        // number of "RÉSEAU LOCAL" cards.
        int n = 0;
        for (JSONObject r : routeurs)
            if (estAdresseLocale(r.optString("hote", ""))) n++;
        return n;
    }

    /**
     * A single EditText kept for the activity's life, so typed text survives every construire.
     * barreRecherche creates it once and afterwards only moves it into each new header.
     */
    private EditText recherche;

    /** Champ de recherche ferme, dans l'écran sombre. */
    private View barreRecherche() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, Ui.dp(this, 14), 0, 0);
        // Only the first call builds and styles the field; later calls detach it from the previous
        // header.
        if (recherche == null) {
            recherche = new EditText(this);
            recherche.setHint("Rechercher un routeur");
            recherche.setSingleLine(true);
            recherche.setTextSize(15);
            recherche.setTextColor(Ui.BLANC);
            recherche.setHintTextColor(Ui.GRIS);
            recherche.setBackground(Ui.carte(this));
            int p = Ui.dp(this, 14);
            recherche.setPadding(p, p, p, p);
        } else if (recherche.getParent() != null) {
            ((ViewGroup) recherche.getParent()).removeView(recherche);
        }
        // A view can have only one parent. addView would throw if the field were still attached to
        // the discarded header, which is why it is detached just above.
        box.addView(recherche);
        // The watcher is attached only once. Attaching it on every rebuild would stack watchers,
        // and each keystroke would then rebuild once per watcher.
        if (!ecouteRecherche) {
            ecouteRecherche = true;
            recherche.addTextChangedListener(new android.text.TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
                public void onTextChanged(CharSequence s, int a, int b, int c) { }
                public void afterTextChanged(Editable s) {
                    // construire moves the field between parents. This flag turns any text event
                    // raised during that rebuild into a no-op instead of a nested rebuild.
                    if (reconstruction) return;
                    reconstruction = true;
                    construire();
                    // Le champ a été détaché puis rattaché : il reprend le focus pour la saisie.
                    recherche.requestFocus();
                    reconstruction = false;
                }
            });
        }
        return box;
    }

    /**
     * Becomes true once the single text watcher has been attached, and never goes back to false.
     */
    private boolean ecouteRecherche = false;
    /**
     * True only while the watcher's own construire call is running.
     */
    private boolean reconstruction = false;

    /** Une carte par routeur — nom, adresse, type. Touche = consultation. */
    private View carte(JSONObject r) {
        String nom = r.optString("nom", "—");
        String hote = r.optString("hote", "");
        String port = r.optString("port", "");
        // Decides both the badge wording and its green or cyan colour.
        boolean local = estAdresseLocale(hote);

        LinearLayout ligne = new LinearLayout(this);
        ligne.setOrientation(LinearLayout.HORIZONTAL);
        ligne.setGravity(android.view.Gravity.CENTER_VERTICAL);
        ligne.setBackground(Ui.carte(this));
        int p = Ui.dp(this, 14);
        ligne.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 10);
        ligne.setLayoutParams(lp);

        ligne.addView(Ui.avatar(this, nom, 46));

        LinearLayout texte = new LinearLayout(this);
        texte.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams ltxt = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ltxt.leftMargin = Ui.dp(this, 12);
        texte.setLayoutParams(ltxt);

        TextView tn = Ui.texte(this, nom, 16, Ui.BLANC, true);
        texte.addView(tn);

        TextView adr = Ui.texte(this, hote + (port.isEmpty() ? "" : ":" + port),
                12, Ui.GRIS, false);
        adr.setTypeface(android.graphics.Typeface.create("monospace", android.graphics.Typeface.NORMAL));
        adr.setPadding(0, Ui.dp(this, 3), 0, Ui.dp(this, 5));
        texte.addView(adr);

        TextView tg = Ui.texte(this, local ? "RÉSEAU LOCAL" : "DISTANT",
                9, local ? Ui.VERT : Ui.CYAN, true);
        tg.setLetterSpacing(.12f);
        tg.setBackground(Ui.puce(this, local ? 0x2234D399 : 0x2222D3EE, 0));
        tg.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
        tg.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        texte.addView(tg);

        ligne.addView(texte);
        ligne.addView(Ui.texte(this, "›", 24, Ui.CYAN, true));

        ligne.setOnClickListener(v -> ouvrir(r));
        // A tap opens the console directly. The long-press handler returns true, which consumes
        // the event so the tap action does not fire as well.
        ligne.setOnLongClickListener(v -> { menuRouteur(r); return true; });
        return ligne;
    }

    /** État vide — écran propre, jamais « une page qui rame ». */
    private View etatVide() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(Ui.carte(this));
        int p = Ui.dp(this, 22);
        box.setPadding(p, p, p, p);

        // An empty routeurs means nothing is saved; otherwise routers exist but the search filter
        // excluded them all.
        TextView t = Ui.texte(this, routeurs.isEmpty() ? "Aucun routeur" : "Rien ne correspond",
                17, Ui.BLANC, true);
        box.addView(t);
        TextView s = Ui.texte(this, routeurs.isEmpty()
                ? "Ajoute un routeur par son adresse : 10.0.0.1 sur ton réseau local, "
                  + "ou son adresse publique si tu le joins à distance. Tout reste sur le téléphone."
                : "Essaie un autre nom, une autre adresse.", 13, Ui.DOUX, false);
        s.setPadding(0, Ui.dp(this, 8), 0, 0);
        box.addView(s);
        return box;
    }

    /** Bouton fixe en bas — toujours visible, au pouce. */
    private View boutonAjouter() {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 18);
        wrap.setPadding(p, Ui.dp(this, 6), p, Ui.dp(this, 16));
        TextView b = Ui.bouton(this, "+  AJOUTER UN ROUTEUR");
        b.setOnClickListener(v -> demanderAjout());
        wrap.addView(b);
        return wrap;
    }

    // ================================================================
    //  CENTRALE DES ANNONCES + VÉRIFICATION DE MISE À JOUR
    //  Réseau en arrière-plan : jamais sur le thread UI.
    //  Résultats retenus dans les préférences.
    // ================================================================

    private boolean serveurInterroge = false;
    /**
     * Filled only on the UI thread by interrogerServeur. Keeping the messages here lets every
     * later rebuild show their cards even after they are marked seen.
     */
    private final java.util.List<Annonces.Message> annoncesNouvelles =
            new java.util.ArrayList<>();

    /** Annonces + version en une passe, une seule fois par session. */
    private void interrogerServeur() {
        // The flag belongs to this activity instance, so a recreated activity queries again.
        if (serveurInterroge) return;
        serveurInterroge = true;
        new Thread(() -> {
            // Both network calls run one after the other on the worker thread. Views and
            // annoncesNouvelles are touched only inside runOnUiThread.
            java.util.List<Annonces.Message> messages = Annonces.nouveautes(this, true);
            Maj.Info maj = Maj.verifier();
            runOnUiThread(() -> {
                // A newer version is remembered before the announcement branch runs, so the banner
                // is already known when construire follows.
                if (maj != null && MajMain.enRetard(this, maj)) {
                    MajMain.retenirPublic(this, maj);
                    MajMain.notifier(this, maj);
                }
                if (!messages.isEmpty()) {
                    annoncesNouvelles.clear();
                    annoncesNouvelles.addAll(messages);
                    Annonces.Message tete = messages.get(0);
                    // An urgent first message also opens a dialog. In both branches the whole
                    // batch is marked seen.
                    if (tete.urgent()) {
                        Annonces.montrerDialogue(this, tete);
                        Annonces.marquerVus(this, messages);
                    } else {
                        Annonces.marquerVus(this, messages);
                    }
                    construire();   // le bandeau apparaît
                } else if (maj != null && MajMain.enRetard(this, maj)) {
                    // With no announcements, the list is redrawn only when the update banner has
                    // to appear.
                    construire();   // juste le bandeau de mise à jour
                }
            });
        }).start();
    }

    /**
     * Vérification de mise à jour en arrière-plan, au plus une fois par 24 h ;
     * un retard connu est retenu, notifié et affiché en bandeau.
     */
    private void majAutomatique() {
        // Example: a check 25 h ago gives 90,000,000 ms, which is at least 86,400,000, so a check
        // runs; a check 3 h ago returns here. The default 0 on first launch always passes.
        long derniere = prefs.getLong("maj_derniere_verif", 0);
        if (System.currentTimeMillis() - derniere < 24 * 60 * 60 * 1000L) return;  // une fois/24h
        // The time is stored before the network call, so the next automatic check waits 24 h
        // whatever this one returns.
        prefs.edit().putLong("maj_derniere_verif", System.currentTimeMillis()).apply();
        new Thread(() -> {
            Maj.Info info = Maj.verifier();
            // A null result ends the thread without touching the UI.
            if (info == null) return;
            runOnUiThread(() -> {
                // Every result is remembered. A notification and a redraw follow only when
                // enRetard reports the installed version as behind.
                MajMain.retenirPublic(this, info);
                if (MajMain.enRetard(this, info)) {
                    MajMain.notifier(this, info);
                    construire();
                }
            });
        }).start();
    }


    // ===========================================================
    //  AJOUT / ÉDITION D'UN ROUTEUR — nom, adresse (IP locale ou nom d'hôte)
    // ===========================================================

    private void demanderAjout() { demanderRouteur(null); }

    /**
     * Formulaire partagé ajout/édition. Avec un {@code existant}, le formulaire
     * est pré-rempli et enregistre en place (le routeur reste à sa position) ; sans
     * {@code existant}, c'est un ajout, placé en tête de liste.
     */
    private void demanderRouteur(JSONObject existant) {
        // Fields appear in the order champ is called. An edit starts them with the stored values;
        // an add defaults the port to "8728" and the user to "admin".
        final boolean edit = existant != null;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 20);
        box.setPadding(pad, Ui.dp(this, 8), pad, 0);

        EditText enom = champ(box, "Nom (ex : BUREAU)", edit ? existant.optString("nom") : "");
        EditText ehote = champ(box, "Adresse — 10.0.0.1, 192.168.88.1 ou v3.distant.example",
                edit ? existant.optString("hote") : "");
        ehote.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        EditText eport = champ(box, "Port API (8728 en local, 1145 en distant)",
                edit ? existant.optString("port") : "8728");
        // Number input brings up a numeric keyboard for the port.
        eport.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        EditText euser = champ(box, "Utilisateur (admin)", edit ? existant.optString("utilisateur") : "admin");
        EditText epass = champ(box, "Mot de passe", edit ? existant.optString("motdepasse") : "");

        // Suggestions d'adresses locales courantes.
        TextView indice = Ui.texte(this, "Adresses locales courantes", 11, Ui.DOUX, false);
        indice.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        box.addView(indice);
        LinearLayout puces = new LinearLayout(this);
        puces.setOrientation(LinearLayout.HORIZONTAL);
        for (String s : new String[]{"10.0.0.1", "192.168.88.1", "192.168.1.1"}) {
            TextView p = Ui.texte(this, s, 11, Ui.CYAN, true);
            p.setPadding(Ui.dp(this, 10), Ui.dp(this, 7), Ui.dp(this, 10), Ui.dp(this, 7));
            p.setBackground(Ui.puce(this, 0, 0xFF2A3A52));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Ui.dp(this, 6);
            p.setLayoutParams(lp);
            // A chip fills in the address, puts the cursor at its end and resets the port to 8728,
            // replacing any port already typed.
            p.setOnClickListener(x -> { ehote.setText(s); ehote.setSelection(ehote.getText().length()); eport.setText("8728"); });
            puces.addView(p);
        }
        box.addView(puces);

        TextView conseil = Ui.texte(this, "Sur place, connecte le téléphone au Wi-Fi du routeur "
                + "et utilise son adresse locale. À distance, l'adresse publique et le port redirigé."
                + "\n\nTon téléphone : " + Reseau.monAdresse(), 11, Ui.GRIS, false);
        conseil.setPadding(0, Ui.dp(this, 10), 0, 0);
        box.addView(conseil);

        new AlertDialog.Builder(this)
                .setTitle(edit ? "Modifier le routeur" : "Ajouter un routeur")
                .setView(box)
                .setPositiveButton(edit ? "Enregistrer" : "Ajouter", (d, w) -> {
                    String nom = enom.getText().toString().trim();
                    String hote = ehote.getText().toString().trim();
                    // Only name and address are required. When either is blank a toast is shown
                    // and nothing is stored.
                    if (nom.isEmpty() || hote.isEmpty()) {
                        Toast.makeText(this, "Nom et adresse sont obligatoires", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        // Édition en place : on garde l'objet, donc son rang. Ajout : nouvel objet.
                        JSONObject o = edit ? dansLaListe(existant) : new JSONObject();
                        o.put("nom", nom);
                        o.put("hote", hote);
                        // A blank port falls back to "8728". The port is always stored as a
                        // string.
                        o.put("port", eport.getText().toString().trim().isEmpty()
                                ? "8728" : eport.getText().toString().trim());
                        o.put("utilisateur", euser.getText().toString().trim());
                        // The password is not trimmed, unlike the other fields, so leading or
                        // trailing spaces are kept.
                        o.put("motdepasse", epass.getText().toString());
                        // New entries go to index 0, the top of the screen; enregistrer then
                        // writes them at the end of the stored array.
                        if (!edit) routeurs.add(0, o);
                        enregistrer();
                        chargerRouteurs();   // relit la liste dans le bon ordre
                        construire();
                        Toast.makeText(this, edit ? "Routeur modifié" : "Routeur ajouté", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(this, "Impossible : " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    /** Appui long sur un routeur : ouvrir, modifier, tester ou supprimer. */
    private void menuRouteur(JSONObject r) {
        String nom = r.optString("nom", "—");
        String[] actions = {
            "Ouvrir la console",
            "Modifier",
            "Tester la liaison",
            "Supprimer",
        };
        new AlertDialog.Builder(this)
                .setTitle(nom)
                .setItems(actions, (d, which) -> {
                    // which is the index into actions; default catches index 3, "Supprimer".
                    switch (which) {
                        case 0: ouvrir(r); break;
                        case 1: demanderRouteur(r); break;
                        case 2: tester(r); break;
                        default: confirmerSuppression(r); break;
                    }
                })
                .show();
    }

    /** Sonde rapide du port API — dit si le routeur est joignable d'ici, maintenant. */
    private void tester(JSONObject r) {
        final String hote = r.optString("hote");
        // The port is stored as a string. optInt reads it as a number and falls back to 8728 when
        // it cannot.
        final int port = r.optInt("port", 8728);
        new Thread(() -> {
            // Runs off the UI thread. A negative result is reported as unreachable; any other
            // value is shown as milliseconds.
            long ms = Natif.ping(hote, port);
            runOnUiThread(() -> Toast.makeText(this,
                ms < 0 ? "Injoignable — vérifie que le téléphone est sur le même réseau"
                       : "Joignable · " + ms + " ms", Toast.LENGTH_LONG).show());
        }).start();
    }

    /**
     * r itself, or its copy when the list was reloaded while a dialog held r (return to the
     * screen after a network change).
     */
    private JSONObject dansLaListe(JSONObject r) {
        if (!routeurs.contains(r))
            for (JSONObject x : routeurs) if (x.toString().equals(r.toString())) return x;
        return r;
    }

    private void confirmerSuppression(JSONObject r) {
        new AlertDialog.Builder(this)
                .setTitle("Supprimer")
                .setMessage("« " + r.optString("nom") + " » sera retiré de la liste. "
                        + "Le routeur lui-même n'est pas touché.")
                .setPositiveButton("Supprimer", (d, w) -> {
                    // List.remove(Object) removes the first element equal to r, the object the
                    // card and menu were built from, or its copy. Only the saved list changes.
                    routeurs.remove(dansLaListe(r)); enregistrer(); chargerRouteurs(); construire();
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    // ===========================================================
    //  OUVRIR LE ROUTEUR CHOISI
    // ===========================================================

    private void ouvrir(JSONObject r) {
        // Console du routeur, dans son propre écran.
        Intent it = new Intent(this, RouteurActivity.class);
        it.putExtra("nom", r.optString("nom", "Routeur"));
        it.putExtra("hote", r.optString("hote", ""));
        // The port string is sent as an int extra. Defaults match the form: "Routeur", 8728,
        // "admin".
        it.putExtra("port", r.optInt("port", 8728));
        it.putExtra("utilisateur", r.optString("utilisateur", "admin"));
        it.putExtra("motdepasse", r.optString("motdepasse", ""));
        startActivity(it);
    }


    /** L'adresse vise-t-elle CE réseau local ? (sert au badge et au compteur) */
    public static boolean estAdresseLocale(String hote) {
        // Null is never local. The host is trimmed and lowercased first, so " LOCALHOST " and
        // "Box.LOCAL" count as local, as does any host starting with "127.". All other hosts are
        // decided by Reseau.surMonReseau.
        if (hote == null) return false;
        final String h = hote.trim().toLowerCase();
        if ("localhost".equals(h) || h.endsWith(".local") || h.startsWith("127.")) return true;
        return Reseau.surMonReseau(h);
    }

    // ===========================================================
    //  UTILITAIRE — champ de saisie
    // ===========================================================
    private EditText champ(LinearLayout box, String indice, String valeur) {
        EditText e = new EditText(this);
        e.setHint(indice);
        // A null or empty valeur leaves only the hint visible.
        if (valeur != null && !valeur.isEmpty()) e.setText(valeur);
        e.setTextColor(Ui.BLANC);
        e.setHintTextColor(Ui.GRIS);
        e.setTextSize(14);
        e.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 4);
        e.setLayoutParams(lp);
        // The field is attached before it is returned, so the order of champ calls sets the field
        // order in the form.
        box.addView(e);
        return e;
    }

    /**
     * Only intents carrying ouvrir_maj set to true are handled. A newer version already known is
     * downloaded and installed at once; otherwise a real check runs with null in place of a
     * button.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Notification de mise à jour touchée → on va droit au téléchargement
        // si une version plus récente est déjà connue.
        if (intent != null && intent.getBooleanExtra("ouvrir_maj", false)) {
            Maj.Info info = MajMain.derniereConnue(this);
            if (info != null && MajMain.enRetard(this, info)) {
                Maj.telechargerEtInstaller(this, info);
            } else {
                MajMain.verifier(this, null, true);   // rien de connu : on vérifie vraiment
            }
        }
    }

    /**
     * Démarre le service de session, en avant-plan à partir d'Android 8, puis
     * demande la permission de notifier sur Android 13+.
     */
    private void demarrerSession() {
        Intent it = new Intent(this, SessionService.class);
        try {
            // From API 26 a service started from the app must go through startForegroundService. A
            // failure to start is ignored so the list screen stays usable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(it);
            else startService(it);
        } catch (Exception ignored) { /* service indisponible sur cet appareil */ }

        // Android 13+ : la notification du service exige la permission de notifier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Permission is requested with code 1, only when API 33 or later reports it not yet
            // granted.
            if (checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
            }
        }
    }

    /**
     * Au départ : si l'application s'est arrêtée la dernière fois, montre POURQUOI.
     * Sans trace de plantage, la dernière étape du journal dit où le démarrage
     * s'est arrêté.
     */
    private void montrerDernierPlantage() {
        // A stored trace is always shown. Without one, nothing appears when there is no step or
        // the last step begins with "3 affiché". Any other step produces a message naming where
        // startup stopped. Both buttons clear the journal, so each report appears once.
        String stack = JournalErreur.dernier(this);
        String etape = JournalErreur.derniereEtape(this);
        if (stack == null) {
            if (etape == null || etape.startsWith("3 affiché")) return;
            stack = "Le démarrage s'est arrêté à l'étape :\n\n" + etape
                    + "\n\nAucune exception enregistrée — le processus a été tué.";
        }
        final String trace = stack;
        new AlertDialog.Builder(this)
            .setTitle("L'application s'est arrêtée")
            .setMessage(trace)
            .setPositiveButton("Copier", (d, w) -> {
                ((android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(android.content.ClipData.newPlainText("trace", trace));
                Toast.makeText(this, "Trace copiée", Toast.LENGTH_SHORT).show();
                JournalErreur.effacer(this);
            })
            .setNegativeButton("Fermer", (d, w) -> JournalErreur.effacer(this))
            .show();
    }

    /** Si le démarrage plante, on affiche la trace à l'écran. */
    private void afficherErreurFatale(Throwable t) {
        // The screen is built in code instead of from the layout, because inflating the layout may
        // be what failed. The trace text is selectable and can be copied with the button.
        java.io.StringWriter sw = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(sw));
        final String trace = sw.toString();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Ui.FOND);
        int p = Ui.dp(this, 20);
        box.setPadding(p, p, p, p);
        TextView t1 = Ui.texte(this, "Démarrage interrompu", 20, Ui.ROUGE, true);
        box.addView(t1);
        TextView t2 = Ui.texte(this, trace, 10, Ui.DOUX, false);
        t2.setTypeface(android.graphics.Typeface.MONOSPACE);
        t2.setTextIsSelectable(true);
        android.widget.ScrollView sc = new android.widget.ScrollView(this);
        sc.addView(t2);
        // Height 0 with weight 1 lets a long trace scroll while the copy button stays visible
        // below it.
        LinearLayout.LayoutParams lpSc = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        lpSc.topMargin = Ui.dp(this, 12);
        box.addView(sc, lpSc);
        TextView copier = Ui.bouton(this, "COPIER LA TRACE");
        copier.setOnClickListener(v -> {
            ((android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newPlainText("trace", trace));
            Toast.makeText(this, "Trace copiée", Toast.LENGTH_SHORT).show();
        });
        box.addView(copier, Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 14));
        setContentView(box);
    }
}
