/*
 * Takes a router through a paid VPN subscription. The offer screen picks a currency and a
 * duration, a request is created on the HTTP service, and the request's status is polled until the
 * record reads "pret" or "installe". The router is then configured over its API, and its stored
 * address can be switched to the new public one. Every screen is rebuilt in one container, and
 * each network call runs on a fresh thread that returns through runOnUiThread or the main-looper
 * handler. The shared state is the request reference and token, saved per router host so that
 * reopening resumes the request instead of creating another. The install in appliquer depends on
 * its order: fetch files, drop old certificates, import, pick the client certificate, build the
 * interface, then firewall, services, route and the handshake wait.
 */
package tech.sysavo.mikhmon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abonnement au réseau VPN SysaVo : demande au service, paiement, puis
 * installation sur le routeur (certificats, import, interface OVPN-client
 * « sysavo-vpn », pare-feu, services, route, et attente de la poignée de
 * main).
 */
public class AbonnementActivity extends Activity {

    /** Adresse du service ; la propriété système mikhmon.abonnement la remplace (essais sur cette machine). */
    private static final String SERVICE = System.getProperty("mikhmon.abonnement", "https://abonnement.example/abo");
    /** Serveur du tunnel OVPN. */
    private static final String HOTE_VPN = "vpn.abonnement.example";

    /**
     * Router identity and credentials taken from the launching intent. hote also suffixes the
     * saved-request key and is matched when the stored router entry is rewritten; user, password
     * and port are reused for the API session and for the switch test.
     */
    private String nomRouteur = "", hote = "", utilisateur = "admin", motdepasse = "";
    /**
     * API port, 8728 when the intent has none; together with hote it selects the entry rewritten
     * by basculerRouteurEnregistre.
     */
    private int port = 8728;
    /**
     * Current offer choice; duree holds "1", "2", "3", "6", "12" or "an", the same codes read by
     * prix, libelleDuree and the request body.
     */
    private String devise = "FCFA", duree = "1";

    /**
     * The single vertical container every screen fills; entete empties it first, so screens
     * replace one another rather than stacking.
     */
    private LinearLayout contenu;
    /**
     * Bound to the main looper, so a poll reposted from a background thread still runs on the main
     * thread.
     */
    private final Handler boucle = new Handler(Looper.getMainLooper());
    /**
     * The current polling task; demarrerVeille cancels the previous one before replacing it,
     * keeping a single pending poll chain.
     */
    private Runnable veille;
    /** Service HTTP des fichiers sur le réseau local, fermé à la fin de l'installation. */
    private java.net.ServerSocket serveurLocal;

    /**
     * Read by ecranAcces, appliquer and proposerBascule; resume, recovery or polling set it before
     * any of those screens appear.
     */
    private JSONObject fiche;   // réponse du service une fois prêt
    /**
     * reference goes in the URL path and jeton as the t query parameter of each status call; both
     * are saved together as "reference|jeton".
     */
    private String reference = "", jeton = "";

    @Override
    protected void onCreate(Bundle state) {
        // Missing name becomes empty and missing user becomes "admin" before any screen uses them.
        super.onCreate(state);
        nomRouteur = getIntent().getStringExtra("nom");
        hote = getIntent().getStringExtra("hote");
        port = getIntent().getIntExtra("port", 8728);
        utilisateur = getIntent().getStringExtra("utilisateur");
        motdepasse = getIntent().getStringExtra("motdepasse");
        if (nomRouteur == null) nomRouteur = "";
        if (utilisateur == null) utilisateur = "admin";

        ScrollView racine = new ScrollView(this);
        racine.setBackgroundColor(0xFF050810);
        contenu = new LinearLayout(this);
        contenu.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 18);
        contenu.setPadding(p, Ui.dp(this, 20), p, Ui.dp(this, 30));
        racine.addView(contenu);
        setContentView(racine);

        // Reprise : ce routeur a déjà une demande en cours — on reconnecte
        // sans lui demander de repayer.
        SharedPreferences prefs = getSharedPreferences("mikhmon", MODE_PRIVATE);
        // A stored value is used only if it contains the pipe separator; any other value leads to
        // the offer screen.
        String m = prefs.getString("abo_" + hote, "");
        if (m != null && m.contains("|")) reprendre(m); else ecranOffre();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending poll. A poll already in flight may still repost, but the task checks
        // isDestroyed when it next runs and stops there.
        super.onDestroy();
        if (veille != null) boucle.removeCallbacks(veille);
    }

    // ------------------------------------------------------------------
    //  Offre
    // ------------------------------------------------------------------

    /** Tarif par devise et par durée. */
    private static int prix(String devise, String duree) {
        // A year has a fixed price; any other code is parsed as months clamped to 1..12, and
        // unparsable text counts as 1. For example, FCFA with "3" gives 3 × 2000 = 6000, GNF with
        // "an" gives 400000, and "20" is clamped to 12, giving 24000 in FCFA.
        boolean gnf = "GNF".equals(devise);
        if ("an".equals(duree)) return gnf ? 400000 : 15000;
        int mois = 1;
        try { mois = Integer.parseInt(duree); } catch (Exception e) { /* défaut */ }
        mois = Math.max(1, Math.min(12, mois));
        return mois * (gnf ? 40000 : 2000);
    }

    /**
     * "an" gives "1 an" and "1" gives "1 mois"; any other code is shown as the number followed by
     * "mois", e.g. "6 mois".
     */
    private static String libelleDuree(String d) {
        if ("an".equals(d)) return "1 an";
        return "1".equals(d) ? "1 mois" : d + " mois";
    }

    /**
     * Opens every screen: it clears the container and adds the back link, brand line, title and
     * subtitle in that order, so callers append their own views afterwards.
     */
    private void entete(String titre, String sousTitre) {
        contenu.removeAllViews();
        TextView retour = Ui.texte(this, "‹ retour", 13, 0xFF22D3EE, true);
        retour.setPadding(0, 0, 0, Ui.dp(this, 14));
        // Polling is cancelled before finishing so no status call keeps rescheduling once the
        // screen is gone.
        retour.setOnClickListener(v -> {
            if (veille != null) boucle.removeCallbacks(veille);
            finish();
        });
        contenu.addView(retour);

        TextView marque = Ui.texte(this, "ACCÈS VPN SYSAVO", 10, 0xFF22D3EE, true);
        marque.setLetterSpacing(0.18f);
        contenu.addView(marque);
        contenu.addView(Ui.texte(this, titre, 25, 0xFFF2F6FC, true));
        TextView sous = Ui.texte(this, sousTitre, 12, 0xFF7C8BA1, false);
        sous.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 16));
        contenu.addView(sous);
    }

    private void ecranOffre() {
        // Rebuilt from scratch on each tap of a currency or duration card, which is how the
        // highlighted card and the amount follow the choice.
        entete("Passer sur notre réseau",
                "Ton routeur répond lentement derrière l'accès de ton fournisseur ? "
                + "Il peut rejoindre notre réseau privé : un certificat à son nom, "
                + "une adresse dédiée, et trois ports pour le joindre à distance.");

        // These three rows are fixed text, not values read from the service.
        contenu.addView(ligne("Serveur", "vpn.abonnement.example"));
        contenu.addView(ligne("Tunnel", "adresse dédiée 10.68.0.x"));
        contenu.addView(ligne("Accès", "Winbox · web · API"));

        contenu.addView(Ui.section(this, "Pays de paiement"));
        // Deux cartes à égalité, une par pays.
        final String[][] pays = { {"FCFA", "Burkina · F CFA"}, {"GNF", "Guinée · GNF"} };
        LinearLayout rangeePays = new LinearLayout(this);
        rangeePays.setOrientation(LinearLayout.HORIZONTAL);
        for (final String[] p : pays) {
            boolean actif = devise.equals(p[0]);
            // p is a fresh variable on each pass of the enhanced for, so each card's lambda sets
            // its own code.
            TextView carte = choixVue(p[1], p[0], actif, () -> { devise = p[0]; ecranOffre(); });
            carte.setLayoutParams(poids(actif));
            rangeePays.addView(carte);
        }
        contenu.addView(rangeePays);

        contenu.addView(Ui.section(this, "Durée"));
        // Only the first column is read; the label shown is built from it below.
        final String[][] durees = {
                {"1", "1"}, {"2", "2"}, {"3", "3"},
                {"6", "6"}, {"12", "12"}, {"an", "an"}
        };
        LinearLayout rangeeDuree = new LinearLayout(this);
        rangeeDuree.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout rangeeDuree2 = new LinearLayout(this);
        rangeeDuree2.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < durees.length; i++) {
            final String d = durees[i][0];
            // "an" is shown as "1 an", other codes as the month count followed by "m".
            String libelle = "an".equals(d) ? "1 an" : d + " m";
            TextView carte = choixVue(libelle, d, duree.equals(d), () -> { duree = d; ecranOffre(); });
            carte.setTextSize(11);
            carte.setLayoutParams(poids(duree.equals(d)));
            // Deux rangées de trois.
            (i < 3 ? rangeeDuree : rangeeDuree2).addView(carte);
        }
        contenu.addView(rangeeDuree);
        contenu.addView(rangeeDuree2);

        contenu.addView(Ui.section(this, "À payer"));
        // Computed locally from the current choice; the payment screen later shows the amount the
        // service returns instead.
        int montant = prix(devise, duree);
        contenu.addView(ligne("Montant", montant + " " + devise));
        contenu.addView(ligne("Formule", libelleDuree(duree)));

        contenu.addView(Ui.section(this, "Le routeur"));
        contenu.addView(ligne("Nom", nomRouteur.isEmpty() ? "—" : nomRouteur));
        // The address the app uses for the router today, which a successful switch replaces in the
        // stored list.
        contenu.addView(ligne("Accès actuel", hote + ":" + port));

        TextView payer = Ui.bouton(this, "PAYER & INSTALLER");
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 22);
        payer.setLayoutParams(lp);
        // Only creates the request on the service; the router is not touched at this stage.
        payer.setOnClickListener(v -> demander());
        contenu.addView(payer);

        // Accès déjà payé : on le retrouve par la référence et le numéro
        // qui a servi au paiement.
        TextView reclamer = Ui.boutonFantome(this, "J'AI DÉJÀ UN ACCÈS — RÉCUPÉRER MES INFOS");
        // Opens the dialog that looks up an already paid access by reference and paying number.
        reclamer.setOnClickListener(v -> demanderRecuperation());
        contenu.addView(reclamer);

        TextView note = Ui.texte(this,
                "Le bouton crée la demande. Le paiement se fait par Mobile Money ; "
                + "l'accès n'est créé qu'après constatation des fonds, puis appliqué "
                + "sur ce routeur.", 11, 0xFF5A6678, false);
        note.setPadding(0, Ui.dp(this, 14), 0, 0);
        contenu.addView(note);
    }

    /** Une case de choix, dessinée selon qu'elle est choisie ou non. */
    private TextView choixVue(String libelle, String valeur, boolean actif, Runnable action) {
        // The action passed in both updates the selection field and redraws the offer, so the card
        // itself keeps no state.
        TextView c = Ui.texte(this, libelle, 13,
                actif ? 0xFF04121A : 0xFFF2F6FC, true);
        c.setGravity(Gravity.CENTER);
        int pv = Ui.dp(this, 12), ph = Ui.dp(this, 8);
        c.setPadding(ph, pv, ph, pv);
        // Dégradé quand choisie, contour sinon.
        c.setBackground(actif
                ? Ui.degrade(this, 0xFF22D3EE, 0xFF8B5CF6, 14)
                : Ui.puce(this, 0xFF0C1523, 0xFF1B2536));
        c.setOnClickListener(v -> action.run());
        return c;
    }

    private LinearLayout.LayoutParams poids(boolean actif) {
        // Zero width with weight 1 makes the cards in a row share its width equally; the margins
        // separate neighbours.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.rightMargin = Ui.dp(this, 6);
        lp.bottomMargin = Ui.dp(this, 6);
        return lp;
    }

    private View ligne(String cle, String valeur) {
        // Key and value row. The key is upper-cased on the left with weight 1, and the value sits
        // on the right and copies itself when tapped, which is how references and addresses can be
        // copied.
        LinearLayout ligne = new LinearLayout(this);
        ligne.setOrientation(LinearLayout.HORIZONTAL);
        ligne.setGravity(Gravity.CENTER_VERTICAL);
        ligne.setBackground(Ui.carte(this));
        int p = Ui.dp(this, 13);
        ligne.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = Ui.dp(this, 6);
        ligne.setLayoutParams(lp);
        TextView k = Ui.texte(this, cle.toUpperCase(), 10, 0xFF7C8BA1, true);
        k.setLetterSpacing(0.1f);
        ligne.addView(k, new LinearLayout.LayoutParams(0, -2, 1));
        TextView v = Ui.texte(this, valeur, 13, 0xFFF2F6FC, true);
        v.setGravity(Gravity.END);
        v.setOnClickListener(vv -> copier(valeur));
        ligne.addView(v);
        return ligne;
    }

    private void copier(String texte) {
        // Puts the text on the clipboard as plain text and confirms with a short toast.
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("SysaVo", texte));
        Toast.makeText(this, "Copié", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reconnecte via la référence mémorisée : soit le paiement n'a pas été
     * constaté et on reprend ce paiement, soit l'accès est prêt et on
     * remontre l'écran d'accès.
     */
    private void reprendre(String m) {
        // m is "reference|jeton" as written by retenirAbonnement; fewer than two parts means there
        // is no usable request.
        String[] p = m.split("\\|");
        if (p.length < 2) { ecranOffre(); return; }
        reference = p[0];
        jeton = p[1];
        entete("Ton accès VPN", "Récupération de la fiche de ce routeur…");
        contenu.addView(progress());
        new Thread(() -> {
            try {
                // appel throws a plain Exception for a status of 400 or above, so a refusal
                // reaches the second catch and forgets the saved request. An unreachable service
                // or unreadable JSON reaches the first catch and keeps it.
                JSONObject d = appel(SERVICE + "/api/demande/" + reference + "?t=" + jeton, null);
                runOnUiThread(() -> {
                    fiche = d;
                    String statut = d.optString("statut");
                    // A ready or installed record shows the access values; any other status goes
                    // back to the payment screen, which restarts polling.
                    if ("pret".equals(statut) || "installe".equals(statut)) ecranAcces();
                    else ecranPaiement(d);
                });
            } catch (java.io.IOException | org.json.JSONException e) {
                // Service injoignable ou réponse illisible : l'accès mémorisé est gardé.
                runOnUiThread(() -> erreur("Ton accès VPN", e, () -> reprendre(m)));
            } catch (Exception e) {
                // Fiche introuvable (le service l'a refusée) : on repart de l'offre.
                runOnUiThread(() -> { oublierAbonnement(); ecranOffre(); });
            }
        }).start();
    }

    /** Mémorise la référence de l'accès de CE routeur, pour le retrouver. */
    private void retenirAbonnement() {
        // The key holds only the host, not the port; the value is the same "reference|jeton" pair
        // that reprendre splits.
        getSharedPreferences("mikhmon", MODE_PRIVATE).edit()
                .putString("abo_" + hote, reference + "|" + jeton).apply();
    }

    /** Efface la mémorisation de l'accès de ce routeur. */
    private void oublierAbonnement() {
        // After removal, the next opening of the screen shows the offer.
        getSharedPreferences("mikhmon", MODE_PRIVATE).edit()
                .remove("abo_" + hote).apply();
    }

    /**
     * Retrouve un accès déjà payé à partir de la référence et du numéro qui
     * a servi au paiement.
     */
    private void demanderRecuperation() {
        // Builds a two-field form inside a dialog; nothing is sent until the positive button is
        // pressed.
        LinearLayout f = new LinearLayout(this);
        f.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 18);
        f.setPadding(p, p, p, p);

        EditText ref = new EditText(this);
        ref.setHint("Référence — MAGI-XXXX");
        ref.setSingleLine(true);
        f.addView(ref);

        EditText num = new EditText(this);
        num.setHint("Numéro qui a payé");
        num.setSingleLine(true);
        num.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        num.setPadding(0, Ui.dp(this, 12), 0, 0);
        f.addView(num);

        new AlertDialog.Builder(this)
                .setTitle("Récupérer mes infos")
                .setView(f)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Retrouver", (dlg, which) -> {
                    String r = ref.getText().toString().trim();
                    String n = num.getText().toString().trim();
                    // Both fields must be non-empty after trimming; otherwise only a toast is
                    // shown and no request is made.
                    if (r.isEmpty() || n.isEmpty()) {
                        Toast.makeText(this, "Référence et numéro sont nécessaires",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    recupererAcces(r, n);
                })
                .show();
    }

    private void recupererAcces(String ref, String numero) {
        // Posts the reference and number; the returned record replaces reference, token and fiche,
        // and is saved for this host before the screen is chosen. On failure, the error text is
        // shown, or "Réponse illisible" when it is null, with a retry that reopens the dialog.
        entete("Récupération", "Recherche de l'accès payé…");
        contenu.addView(progress());
        new Thread(() -> {
            try {
                JSONObject corps = new JSONObject();
                corps.put("reference", ref);
                corps.put("numero", numero);
                JSONObject d = appel(SERVICE + "/api/recuperer", corps);
                runOnUiThread(() -> {
                    reference = d.optString("reference");
                    jeton = d.optString("token");
                    fiche = d;
                    // Cet accès redevient celui de ce routeur : la prochaine
                    // ouverture de l'écran s'y reconnecte toute seule.
                    retenirAbonnement();
                    String statut = d.optString("statut");
                    if ("pret".equals(statut) || "installe".equals(statut)) ecranAcces();
                    else ecranPaiement(d);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    entete("Introuvable", e.getMessage() == null ? "Réponse illisible" : e.getMessage());
                    TextView r = Ui.boutonFantome(this, "RÉESSAYER");
                    r.setOnClickListener(v -> demanderRecuperation());
                    contenu.addView(r);
                });
            }
        }).start();
    }

    // ------------------------------------------------------------------
    //  Demande au service
    // ------------------------------------------------------------------

    private void demander() {
        // Sends the router name ("client" when empty), host:port, currency and duration; the
        // contact is sent empty. Failures show a retry that returns to the offer.
        entete("Création de la demande", "Envoi au service SysaVo…");
        new Thread(() -> {
            try {
                JSONObject corps = new JSONObject();
                corps.put("nom", nomRouteur.isEmpty() ? "client" : nomRouteur);
                corps.put("contact", "");
                corps.put("routeur", nomRouteur);
                corps.put("hote", hote + ":" + port);
                corps.put("devise", devise);
                corps.put("duree", duree);
                JSONObject d = appel(SERVICE + "/api/demande", corps);
                runOnUiThread(() -> {
                    // These come from the response, so a later resume uses the service's
                    // identifiers, not anything built locally.
                    reference = d.optString("reference");
                    jeton = d.optString("token");
                    // La référence est retenue dès maintenant : même un devis
                    // jamais réglé reste une demande à reprendre.
                    retenirAbonnement();
                    ecranPaiement(d);
                });
            } catch (Exception e) {
                runOnUiThread(() -> erreur("Demande impossible", e, this::ecranOffre));
            }
        }).start();
    }

    private void ecranPaiement(final JSONObject d) {
        // Displays what the service returned rather than the local choice: the currency comes from
        // the response with FCFA as default, and the months read "N mois" only above 1.
        entete("Paiement", "Rien n'est créé avant que les fonds ne soient constatés.");

        contenu.addView(ligne("Référence", d.optString("reference")));
        String devise = d.optString("devise", "FCFA");
        contenu.addView(ligne("Montant", d.optInt("montant") + " " + devise));
        contenu.addView(ligne("Bénéficiaire", d.optString("numero")));
        contenu.addView(ligne("Durée", d.optInt("mois", 1) > 1
                ? d.optInt("mois") + " mois" : "1 mois"));

        // The same ussd value is shown in the label, placed in the dialer and copied.
        TextView composer = Ui.bouton(this, "COMPOSER " + d.optString("ussd"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 18);
        composer.setLayoutParams(lp);
        composer.setOnClickListener(v -> {
            try {
                // ACTION_DIAL only opens the dialer with the code filled in. Uri.encode keeps
                // characters such as '#' from being read as a URI fragment, and if no activity can
                // handle the intent the code is copied instead.
                startActivity(new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + Uri.encode(d.optString("ussd")))));
            } catch (Exception e) {
                copier(d.optString("ussd"));
            }
        });
        contenu.addView(composer);

        TextView cc = Ui.boutonFantome(this, "COPIER LE CODE");
        cc.setOnClickListener(v -> copier(d.optString("ussd")));
        contenu.addView(cc);

        // Le numéro qui a payé est déclaré au service avant la vérification.
        contenu.addView(Ui.section(this, "Ton numéro de dépôt"));
        EditText depot = new EditText(this);
        depot.setHint("Numéro depuis lequel tu as payé");
        depot.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        depot.setTextSize(15);
        depot.setSingleLine(true);
        depot.setTextColor(0xFFF2F6FC);
        depot.setHintTextColor(0xFF5A6678);
        depot.setBackground(Ui.carte(this));
        int dp = Ui.dp(this, 14);
        depot.setPadding(dp, dp, dp, dp);
        contenu.addView(depot);

        TextView verifier = Ui.bouton(this, "J'AI PAYÉ — VÉRIFIER");
        verifier.setOnClickListener(v -> {
            String numeroDepot = depot.getText().toString().trim();
            // Non-digits are removed before counting, so "70 12 34" has six digits and is refused,
            // while seven or more digits pass.
            if (numeroDepot.replaceAll("\\D", "").length() < 7) {
                Toast.makeText(this, "Indique le numéro utilisé pour le dépôt",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Disabling the button prevents several declarations from repeated taps; termine
            // re-enables it whether the call succeeds or fails.
            verifier.setEnabled(false);
            verifier.setText("VÉRIFICATION…");
            declarerNumero(numeroDepot, () -> {
                verifier.setEnabled(true);
                verifier.setText("J'AI PAYÉ — VÉRIFIER");
            });
        });
        contenu.addView(verifier);

        // The beneficiary number from the response is repeated here so the payment proof can be
        // sent to it.
        TextView info = Ui.texte(this,
                "En attente de la constatation du paiement…\nCette page se met à jour "
                + "toute seule. Envoie la capture du paiement sur WhatsApp au "
                + d.optString("numero") + ".", 12, 0xFF7C8BA1, false);
        info.setPadding(0, Ui.dp(this, 18), 0, 0);
        contenu.addView(info);
        contenu.addView(progress());

        // Calling it here is what makes the page update itself; each entry into this screen
        // restarts the poll chain.
        demarrerVeille();
    }

    private View progress() {
        // Indeterminate spinner with a note; the ten seconds in its text match the delay after a
        // status that is not ready.
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        l.setPadding(0, Ui.dp(this, 14), 0, 0);
        ProgressBar pb = new ProgressBar(this);
        pb.setIndeterminate(true);
        pb.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 18), Ui.dp(this, 18)));
        l.addView(pb);
        l.addView(Ui.texte(this, "  vérification toutes les 10 secondes", 11, 0xFF5A6678, false));
        return l;
    }

    // ------------------------------------------------------------------
    //  Veille : on interroge le service jusqu'à ce que l'accès soit créé
    // ------------------------------------------------------------------

    /**
     * Déclare au service le numéro qui a payé, puis relance la veille.
     */
    private void declarerNumero(String numero, Runnable termine) {
        // The number and token are posted to the /d/<reference>/numero path, with the token also
        // in the query. On success the poll chain restarts with its five-second first check; on
        // failure only a toast appears and the current chain goes on. termine runs on the main
        // thread in both branches.
        new Thread(() -> {
            try {
                JSONObject corps = new JSONObject();
                corps.put("numero", numero);
                corps.put("t", jeton);
                appel(SERVICE + "/d/" + reference + "/numero?t=" + jeton, corps);
                runOnUiThread(() -> {
                    Toast.makeText(this, "Numéro enregistré — vérification en cours",
                            Toast.LENGTH_SHORT).show();
                    // La veille repart de zéro.
                    if (veille != null) boucle.removeCallbacks(veille);
                    demarrerVeille();
                    termine.run();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(this, "Envoi impossible : " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                    termine.run();
                });
            }
        }).start();
    }

    private void demarrerVeille() {
        // The first check comes after 5 s, then 10 s after each status that is not ready and 15 s
        // after any failure. The chain ends once the status is "pret" or "installe", since nothing
        // is reposted, and at the first run after the activity is destroyed.
        if (veille != null) boucle.removeCallbacks(veille);
        veille = new Runnable() {
            @Override public void run() {
                if (isDestroyed()) return;
                // Each run starts a new thread for the HTTP call, since the handler's own thread
                // is the main one.
                new Thread(() -> {
                    try {
                        JSONObject d = appel(SERVICE + "/api/demande/" + reference + "?t=" + jeton, null);
                        runOnUiThread(() -> {
                            String statut = d.optString("statut");
                            if ("pret".equals(statut) || "installe".equals(statut)) {
                                // fiche is replaced only by a ready record, so ecranAcces reads
                                // the access values of that record.
                                fiche = d;
                                ecranAcces();
                            } else {
                                boucle.postDelayed(veille, 10000);
                            }
                        });
                    } catch (Exception e) {
                        // Any error, including a refusal from the service, only lengthens the
                        // delay; the chain keeps running.
                        boucle.postDelayed(veille, 15000);
                    }
                }).start();
            }
        };
        // Premier passage après cinq secondes.
        boucle.postDelayed(veille, 5000);
    }

    // ------------------------------------------------------------------
    //  Accès prêt
    // ------------------------------------------------------------------

    private void ecranAcces() {
        entete("Ton accès est prêt", "Note ces valeurs : une capture d'écran suffit.");

        // The three port rows appear only when the record has a "ports" object. optInt yields 0
        // for a missing port, which shows as ":0".
        JSONObject ports = fiche.optJSONObject("ports");
        contenu.addView(ligne("Serveur VPN", fiche.optString("hote")));
        contenu.addView(ligne("Port OpenVPN", fiche.optInt("port_ovpn") + " (UDP)"));
        contenu.addView(ligne("Adresse tunnel", fiche.optString("tunnel_ip")));
        contenu.addView(ligne("Identifiant", fiche.optString("cn")));
        if (ports != null) {
            contenu.addView(ligne("Winbox", fiche.optString("hote") + ":" + ports.optInt("winbox")));
            contenu.addView(ligne("Console web", fiche.optString("hote") + ":" + ports.optInt("web")));
            contenu.addView(ligne("API", fiche.optString("hote") + ":" + ports.optInt("api")));
        }

        // Leads to the confirmation dialog; the router is changed only after that dialog is
        // accepted.
        TextView installer = Ui.bouton(this, "APPLIQUER SUR CE ROUTEUR");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 22);
        installer.setLayoutParams(lp);
        installer.setOnClickListener(v -> confirmerApplication());
        contenu.addView(installer);

        TextView dl = Ui.boutonFantome(this, "TÉLÉCHARGER LE PROFIL .OVPN");
        dl.setOnClickListener(v -> {
            try {
                // The profile link is fichiers.ovpn. With no fichiers object the URL is empty, and
                // any exception from starting the viewer ends in a toast.
                String url = fiche.optJSONObject("fichiers") == null ? ""
                        : fiche.optJSONObject("fichiers").optString("ovpn");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) { Toast.makeText(this, "Lien indisponible", Toast.LENGTH_SHORT).show(); }
        });
        contenu.addView(dl);
    }

    private void confirmerApplication() {
        // Nothing reaches the router before the user confirms; appliquer then runs the whole
        // installation.
        new AlertDialog.Builder(this)
                .setTitle("Appliquer sur ce routeur ?")
                .setMessage("L'application va télécharger le certificat depuis "
                        + "notre serveur, l'importer, puis créer l'interface OVPN "
                        + "« sysavo-vpn » et la route vers 10.66.0.0/24. L'accès actuel "
                        + "du fournisseur reste en place.")
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Appliquer", (dlg, w) -> appliquer())
                .show();
    }

    /**
     * Installe le tunnel sur le routeur par son API : le routeur télécharge
     * ses certificats, les importe, puis monte l'interface OVPN-client.
     */
    private void appliquer() {
        entete("Installation", "Le routeur télécharge ses fichiers, puis monte le tunnel.");
        // Runs on one background thread with one API session, and each step writes to the journal
        // through etape. Fetch, import, finding the client certificate and the interface add or
        // set throw and end in an "échec" line; the clean-up, firewall, services and route steps
        // swallow their errors. The finally block closes the local file server however the thread
        // ends.
        LinearLayout journal = new LinearLayout(this);
        journal.setOrientation(LinearLayout.VERTICAL);
        contenu.addView(journal);

        new Thread(() -> {
            MikhmonApi api = new MikhmonApi(hote, port, utilisateur, motdepasse);
            try {
                JSONObject fichiers = fiche.optJSONObject("fichiers");

                // Si le téléphone est sur le même réseau que le routeur, il
                // sert lui-même les fichiers : le routeur n'a pas besoin
                // d'atteindre Internet.
                String servies = servirDepuisLeTelephone(fichiers, journal);
                // A non-null result means the files come from the phone over plain HTTP; otherwise
                // the router fetches them over HTTPS from the CA file's directory.
                boolean local = servies != null;
                String base = servies;
                String scheme = "http";
                if (base == null) {
                    String ca = fichiers == null ? "" : fichiers.optString("ca");
                    // Keeps everything up to and including the last slash, e.g. ".../f/ca.crt"
                    // becomes ".../f/", to which "client.crt" and "client.key" are then appended,
                    // so the three files are expected side by side under those names. With no
                    // fichiers object, ca is empty, lastIndexOf returns -1 and base is the empty
                    // string.
                    base = ca.substring(0, ca.lastIndexOf('/') + 1);
                    scheme = "https";
                }
                // 1. Téléchargement des certificats par le routeur.
                String[][] fichiersCert = {
                        {"ca.crt", "sysavo-ca.crt"},
                        {"client.crt", "sysavo-client.crt"},
                        {"client.key", "sysavo-client.key"},
                };
                // The left column is the name asked for under base; the right column is the name
                // the router stores, which the import step reads back.
                for (String[] f : fichiersCert) {
                    etape(journal, "récupération " + f[1] + (local ? " (par le réseau local)" : ""));
                    // Un ancien fichier du même nom est d'abord retiré.
                    try {
                        String ancien = api.id("/file/print", "name", f[1]);
                        if (ancien != null) api.commande("/file/remove", "=numbers=" + ancien);
                    } catch (Exception e) { /* absent : rien à retirer */ }
                    // A fetch error is rethrown with a hint that matches the path, the shared
                    // network in local mode or the router's gateway otherwise, and it aborts the
                    // installation.
                    try { api.commande("/tool/fetch",
                            "=url=" + base + f[0],
                            "=dst-path=" + f[1],
                            "=mode=" + scheme,
                            "=check-certificate=yes"); }
                    catch (Exception e) {
                        throw new Exception(local
                                ? "le routeur n'a pas pu joindre le téléphone ("
                                        + e.getMessage() + ") — vérifie qu'il est bien "
                                        + "sur le même réseau, puis réessaie"
                                : "le routeur n'a pas pu joindre Internet ("
                                        + e.getMessage() + ") — vérifie sa passerelle, "
                                        + "puis réessaie");
                    }
                }

                // 2. Les certificats SysaVo d'un essai précédent sont retirés
                // par leur nom.
                etape(journal, "nettoyage des certificats SysaVo précédents");
                // Each certificate whose name begins with "sysavo-" is removed, whatever put it
                // there; a failed removal is ignored.
                JSONArray certsExistants = api.print("/certificate/print");
                for (int i = 0; i < certsExistants.length(); i++) {
                    JSONObject c = certsExistants.getJSONObject(i);
                    String n = c.optString("name");
                    if (n.startsWith("sysavo-")) {
                        try { api.commande("/certificate/remove", "=numbers=" + c.optString(".id")); }
                        catch (Exception e) { /* déjà absent */ }
                    }
                }

                // 3. Import, puis recherche du certificat client, de
                // préférence par son CN.
                String[] noms = {"sysavo-ca.crt", "sysavo-client.crt", "sysavo-client.key"};
                // The order is CA, certificate, then key; a refused import aborts and names the
                // file.
                for (String f : noms) {
                    etape(journal, "import " + f);
                    try { api.commande("/certificate/import", "=file-name=" + f); }
                    catch (Exception e) { throw new Exception("import de " + f + " refusé : " + e.getMessage()); }
                }

                String cn = fiche.optString("cn");
                String certClient = null;
                // Among names starting with "sysavo-client.crt", the first one found is kept until
                // an entry whose common-name equals cn appears, and that entry wins; a later CN
                // match overrides an earlier one. With entries A (other CN) then B (matching CN)
                // the result is B; with A alone it is A.
                JSONArray apres = api.print("/certificate/print");
                for (int i = 0; i < apres.length(); i++) {
                    JSONObject c = apres.getJSONObject(i);
                    String nom = c.optString("name");
                    if (nom.startsWith("sysavo-client.crt") && (cn.equals(c.optString("common-name"))
                            || certClient == null)) {
                        certClient = nom;
                    }
                }
                // Null here means no entry name begins with the client prefix after import.
                if (certClient == null) {
                    throw new Exception("le certificat client n'est pas dans la table du "
                            + "routeur après import — vérifie l'onglet Certificats de Winbox");
                }
                etape(journal, "certificat retenu : " + certClient);

                // 4. Ancienne interface retirée, puis interface OVPN-client
                // authentifiée par le certificat (mot de passe vide).
                try {
                    // Any entry named "sysavo-vpn" in the general interface list is removed before
                    // the client table is examined below.
                    String vieux = api.id("/interface/print", "name", "sysavo-vpn");
                    if (vieux != null) {
                        api.commande("/interface/remove", "=numbers=" + vieux);
                        etape(journal, "ancienne interface retirée");
                    }
                } catch (Exception e) { /* absente : rien à retirer */ }

                // The port comes from the record, 1195 when missing, while the server is always
                // HOTE_VPN rather than the record's hote.
                String port = String.valueOf(fiche.optInt("port_ovpn", 1195));
                // The tunnel authenticates by certificate, with cn as user and an empty password;
                // add-default-route=no leaves the existing default route in use.
                String[] args = {
                        "=connect-to=" + HOTE_VPN,
                        "=protocol=udp",
                        "=port=" + port,
                        "=mode=ip",
                        "=user=" + cn,
                        "=password=",
                        "=certificate=" + (certClient == null ? "" : certClient),
                        "=verify-server-certificate=yes",
                        "=add-default-route=no",
                        "=auth=sha1",
                        "=cipher=aes256-cbc",
                };
                // Logged before the update-or-add branch, so a failure there appears right after
                // this line.
                etape(journal, "mise en place de l'interface sysavo-vpn");
                // S'il y en a déjà une, on la met à jour au lieu d'en
                // rajouter une.
                java.util.List<String> numeros = new java.util.ArrayList<>();
                // Collects the .id of every client entry named sysavo-vpn; the first is updated
                // and the others are removed.
                JSONArray existantes = api.print("/interface/ovpn-client/print");
                for (int i = 0; i < existantes.length(); i++) {
                    JSONObject o = existantes.getJSONObject(i);
                    if ("sysavo-vpn".equals(o.optString("name"))) numeros.add(o.optString(".id"));
                }
                if (!numeros.isEmpty()) {
                    // Les doublons sont retirés.
                    for (int i = 1; i < numeros.size(); i++) {
                        try { api.commande("/interface/ovpn-client/remove", "=numbers=" + numeros.get(i)); }
                        catch (Exception e) { /* déjà absent */ }
                    }
                    // set receives the same arguments as add, preceded by the .id of the entry
                    // kept.
                    String[] mise = new String[args.length + 1];
                    mise[0] = "=.id=" + numeros.get(0);
                    System.arraycopy(args, 0, mise, 1, args.length);
                    api.commande("/interface/ovpn-client/set", mise);
                    etape(journal, "interface existante mise à jour");
                } else {
                try {
                    // avecNom puts "=name=sysavo-vpn" first. On failure, String.valueOf turns a
                    // null message into "null", so the "already have" test itself never throws.
                    api.commande("/interface/ovpn-client/add", avecNom("sysavo-vpn", args));
                } catch (Exception e) {
                    // Second essai avec moins de paramètres, sauf si
                    // l'interface existe déjà.
                    if (String.valueOf(e.getMessage()).contains("already have")) throw e;
                    // The retry drops verify-server-certificate, add-default-route, auth and
                    // cipher; a failure here aborts the installation.
                    api.commande("/interface/ovpn-client/add", avecNom("sysavo-vpn",
                            "=connect-to=" + HOTE_VPN,
                            "=protocol=udp",
                            "=port=" + port,
                            "=mode=ip",
                            "=user=" + cn,
                            "=password=",
                            "=certificate=" + (certClient == null ? "" : certClient)));
                }
                }
                // Reached after either the update or one of the two adds succeeded.
                etape(journal, "interface sysavo-vpn en place");

                // Pare-feu : une seule règle SysaVo, ajoutée en tête si
                // aucune n'existe.
                etape(journal, "pare-feu : autoriser le tunnel");
                try {
                    boolean deja = false;
                    // One filter rule with a comment starting with that prefix is enough to skip
                    // adding; any error in this block leaves the filter list as it was.
                    JSONArray reglesP = api.print("/ip/firewall/filter/print");
                    for (int i = 0; i < reglesP.length(); i++) {
                        JSONObject x = reglesP.getJSONObject(i);
                        if (("" + x.optString("comment")).startsWith("SysaVo")) { deja = true; break; }
                    }
                    // Accepts input from the two listed subnets, only when it arrives through the
                    // tunnel interface.
                    if (!deja) api.commande("/ip/firewall/filter/add",
                            "=chain=input",
                            "=action=accept",
                            "=in-interface=sysavo-vpn",
                            "=src-address=10.69.0.0/24,10.68.0.0/24",
                            "=place-before=0",
                            "=comment=SysaVo - tunnel abonnement");
                } catch (Exception e) { /* pare-feu laissé tel quel */ }

                // Les services s'ouvrent au réseau de gestion 10.69.0.0/24,
                // en plus des adresses déjà autorisées.
                etape(journal, "services : accès depuis le concentrateur");
                // The four service names are handled independently; an error on one moves on to
                // the next.
                for (String s : new String[] {"api", "winbox", "www", "ssh"}) {
                    try {
                        for (int i = 0; i < api.print("/ip/service/print").length(); i++) {
                            JSONObject x = api.print("/ip/service/print").getJSONObject(i);
                            if (!s.equals(x.optString("name"))) continue;
                            if ("true".equals(x.optString("dynamic"))) continue;
                            String a = x.optString("available-from");
                            if (a == null || a.isEmpty()) a = x.optString("address");
                            if (a == null || a.trim().isEmpty()) continue;
                            if (a.contains("10.69.0.0/24")) continue;
                            String nouveau = a + ",10.69.0.0/24";
                            // « available-from » d'abord, « address » à défaut.
                            try {
                                // If setting available-from fails, the same value is written to
                                // address; if both fail, the per-service catch moves on.
                                api.commande("/ip/service/set", "=.id=" + x.optString(".id"),
                                        "=available-from=" + nouveau);
                            } catch (Exception e) {
                                api.commande("/ip/service/set", "=.id=" + x.optString(".id"),
                                        "=address=" + nouveau);
                            }
                        }
                    } catch (Exception e) { /* service suivant */ }
                }

                // 5. Route vers le réseau interne du concentrateur.
                etape(journal, "route vers 10.66.0.0/24");
                // Adds without looking for an existing route; any error is ignored so a rerun
                // reaches the handshake wait.
                try { api.commande("/ip/route/add",
                        "=dst-address=10.66.0.0/24", "=gateway=sysavo-vpn",
                        "=comment=SysaVo - reseau interne"); } catch (Exception e) { /* déjà présente */ }

                // 6. Attente de la poignée de main : 10 essais espacés de 5 s.
                etape(journal, "attente de la poignée de main…");
                // Up to 10 reads five seconds apart, ending early once sysavo-vpn reports running
                // "true". A failed read adds two seconds and keeps its text for the final message,
                // so the wait lasts between 50 and 70 seconds.
                boolean monte = false;
                String derreur = "";
                for (int i = 0; i < 10 && !monte; i++) {
                    Thread.sleep(5000);
                    try {
                        JSONArray interfaces = api.print("/interface/print");
                        for (int j = 0; j < interfaces.length(); j++) {
                            JSONObject iface = interfaces.getJSONObject(j);
                            if ("sysavo-vpn".equals(iface.optString("name"))
                                    && "true".equals(iface.optString("running"))) {
                                monte = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // API encore occupée : petite pause supplémentaire.
                        derreur = String.valueOf(e.getMessage());
                        // Restores the interrupt flag instead of dropping it.
                        try { Thread.sleep(2000); } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                // The 50 s in the message counts only the regular pauses, not the extra ones after
                // failed reads.
                if (monte) etape(journal, "tunnel monté ✓");
                else etape(journal, "tunnel non confirmé après "
                        + (10 * 5) + " s" + (derreur.isEmpty() ? "" : " ("
                                + derreur + ")") + " — le routeur a peut-être monté "
                        + "le tunnel sans que la lecture aboutisse ; utilise « Vérifier » "
                        + "sur la fiche, ou relance.");

                // Only a confirmed tunnel is reported as installed and offered the switch; a
                // failed report changes nothing on the router.
                if (monte) {
                    // On signale l'installation au service.
                    try {
                        appel(SERVICE + "/api/demande/" + reference + "/installe?t=" + jeton, new JSONObject());
                    } catch (Exception e) { /* sans effet sur l'installation */ }
                    proposerBascule(journal);
                }
            } catch (Exception e) {
                // Any step that throws ends here. The line starts with "échec", which etape
                // colours differently.
                etape(journal, "échec : " + e.getMessage());
            } finally {
                // Les fichiers ne sont servis par le téléphone que le temps de l'installation.
                try { if (serveurLocal != null) serveurLocal.close(); } catch (Exception e) { /* déjà fermé */ }
            }
        }).start();
    }

    /**
     * Le tunnel est monté : on propose de piloter le routeur par son port
     * public sur notre réseau, après avoir testé ce nouveau chemin.
     */
    private void proposerBascule(final LinearLayout journal) {
        // Called from the installation thread. The switch needs the record's api port, and 0, from
        // a missing ports object or field, stops with a journal line; the views themselves are
        // built on the main thread.
        JSONObject ports = fiche == null ? null : fiche.optJSONObject("ports");
        int portPublic = ports == null ? 0 : ports.optInt("api");
        if (portPublic == 0) {
            etape(journal, "ports publics absents de la fiche — bascule impossible");
            return;
        }
        runOnUiThread(() -> {
            TextView titre = Ui.texte(this, "Notre réseau est prêt", 14, 0xFF34D399, true);
            titre.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 4));
            journal.addView(titre);
            journal.addView(Ui.texte(this,
                    "Nouvel accès : " + HOTE_VPN + ":" + portPublic + ". Le routeur peut être "
                    + "piloté par ce chemin, plus par celui du fournisseur.",
                    12, 0xFF7C8BA1, false));

            // Pressing it tests the new path first; the stored address is rewritten only if that
            // test passes.
            TextView basculer = Ui.bouton(this, "BASCULER CE ROUTEUR SUR NOTRE RÉSEAU");
            basculer.setOnClickListener(v -> {
                basculer.setEnabled(false);
                basculer.setText("VÉRIFICATION…");
                new Thread(() -> {
                    // Avant de réécrire quoi que ce soit : on teste le nouveau
                    // chemin.
                    boolean ok = false;
                    try {
                        // A new API session to HOTE_VPN on the public port with the same
                        // credentials; any row from the identity print counts as success and any
                        // exception as failure.
                        MikhmonApi test = new MikhmonApi(HOTE_VPN, portPublic, utilisateur, motdepasse);
                        JSONArray r = test.print("/system/identity/print");
                        ok = r.length() > 0;
                    } catch (Exception e) { ok = false; }
                    final boolean reussi = ok;
                    runOnUiThread(() -> {
                        // On failure the button comes back and nothing is rewritten, so the
                        // provider address stays stored.
                        if (!reussi) {
                            basculer.setEnabled(true);
                            basculer.setText("RÉESSAYER LA BASCULE");
                            Toast.makeText(this,
                                    "Le nouveau chemin ne répond pas encore : le routeur doit "
                                    + "accepter l'API depuis 10.69.0.0/24",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The stored entry is rewritten first, then the activity closes.
                        basculerRouteurEnregistre(HOTE_VPN, portPublic);
                        Toast.makeText(this, "Routeur basculé sur notre réseau", Toast.LENGTH_LONG).show();
                        finish();
                    });
                }).start();
            });
            journal.addView(basculer);
        });
    }

    /**
     * Réécrit l'adresse du routeur dans ses préférences : par la suite, il
     * sera contacté par le réseau SysaVo.
     */
    private void basculerRouteurEnregistre(String nouveau, int nouveauPort) {
        // "ajoutes" holds a JSON array of router objects. Each entry whose host equals hote and
        // whose port equals port gets the new host, port and note. The port is written as a
        // string, and optInt in the match reads numbers and numeric strings alike.
        SharedPreferences prefs = getSharedPreferences("mikhmon", MODE_PRIVATE);
        String raw = prefs.getString("ajoutes", "[]");
        try {
            JSONArray out = new JSONArray(raw);
            for (int i = 0; i < out.length(); i++) {
                JSONObject r = out.getJSONObject(i);
                if (hote.equals(r.optString("hote")) && port == r.optInt("port")) {
                    r.put("hote", nouveau);
                    r.put("port", String.valueOf(nouveauPort));
                    r.put("note", "accès OVPN SysaVo");
                }
            }
            // Written back only after the whole loop; unreadable JSON skips the write and leaves
            // the preference unchanged.
            prefs.edit().putString("ajoutes", out.toString()).apply();
        } catch (Exception e) { /* préférence illisible : rien à faire */ }
    }

    /**
     * Quand le téléphone est sur le même /24 que le routeur, il télécharge
     * les fichiers puis les sert lui-même en HTTP au routeur.
     *
     * @return l'URL de base servant les fichiers, ou null si ce n'est pas
     *         possible (téléchargement direct à défaut)
     */
    private String servirDepuisLeTelephone(JSONObject fichiers, LinearLayout journal) {
        // Returns null, meaning direct download, when there is no fichiers object, no phone
        // address shares the router's /24, any of the three downloads fails, or the server socket
        // cannot open. The match needs hote as a dotted IPv4 address; a host name never matches.
        if (fichiers == null) return null;
        // L'interface du téléphone qui est sur le réseau du routeur.
        String locale = adresseLocalePour(hote);
        if (locale == null) return null;

        // Keys are the secret followed by the file name, which is what repondreFichier gets after
        // it strips the slashes from a request path.
        final java.util.Map<String, byte[]> contenus = new java.util.LinkedHashMap<>();
        // Chemin secret : seul le routeur, qui reçoit l'adresse, peut demander les fichiers.
        final String secret = new java.math.BigInteger(130, new java.security.SecureRandom()).toString(32);
        try {
            // All three files are fully downloaded before the server opens, so a failed download
            // never leaves a socket open.
            contenus.put(secret + "ca.crt", telecharger(fichiers.optString("ca")));
            contenus.put(secret + "client.crt", telecharger(fichiers.optString("cert")));
            contenus.put(secret + "client.key", telecharger(fichiers.optString("cle")));
        } catch (Exception e) {
            etape(journal, "fichiers non récupérés par le téléphone : " + e.getMessage());
            return null;
        }

        try {
            // Port 0 lets the system pick a free port. The socket is also stored in serveurLocal
            // so appliquer's finally closes it, which ends the accept loop.
            final java.net.ServerSocket serveur = serveurLocal = new java.net.ServerSocket(0);
            final int portLocal = serveur.getLocalPort();
            // Serves one connection at a time until the socket closes. Connection errors are
            // ignored, including the exception accept throws once the socket is closed; the daemon
            // flag keeps this thread from holding the process open.
            Thread fil = new Thread(() -> {
                while (!serveur.isClosed()) {
                    try {
                        java.net.Socket s = serveur.accept();
                        repondreFichier(s, contenus);
                    } catch (Exception e) { /* connexion suivante */ }
                }
            });
            fil.setDaemon(true);
            fil.start();
            etape(journal, "fichiers servis par le téléphone (" + locale + ":" + portLocal + ")");
            // The trailing slash lets appliquer append "ca.crt" and the others, so the router asks
            // for "/<secret>/ca.crt".
            return "http://" + locale + ":" + portLocal + "/" + secret + "/";
        } catch (Exception e) {
            etape(journal, "service local indisponible : " + e.getMessage());
            return null;
        }
    }

    private void repondreFichier(java.net.Socket s, java.util.Map<String, byte[]> contenus) {
        // Reads only the request line and ignores headers. The second word is taken as the path
        // and every slash is removed, so "GET /abc/ca.crt HTTP/1.1" gives "abcca.crt", the key
        // stored for secret "abc". An unknown path gets a 404 with an empty body.
        try {
            java.io.InputStream entree = s.getInputStream();
            // Requête minimale : on lit la ligne de demande et on répond.
            java.io.BufferedReader r = new java.io.BufferedReader(
                    new java.io.InputStreamReader(entree, java.nio.charset.StandardCharsets.ISO_8859_1));
            String demande = r.readLine();
            // A null line means the peer closed the connection without sending a request.
            if (demande == null) { s.close(); return; }
            String[] morceaux = demande.split(" ");
            String chemin = morceaux.length > 1 ? morceaux[1] : "/";
            chemin = chemin.replace("/", "");
            // The exact key must match; any prefix or extra path segment yields the 404 branch.
            byte[] corps = contenus.get(chemin);
            java.io.OutputStream sortie = s.getOutputStream();
            if (corps == null) {
                sortie.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            } else {
                String entete = "HTTP/1.1 200 OK\r\n"
                        + "Content-Type: application/octet-stream\r\n"
                        + "Content-Length: " + corps.length + "\r\n"
                        + "Connection: close\r\n\r\n";
                sortie.write(entete.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
                sortie.write(corps);
            }
            sortie.flush();
            s.close();
        } catch (Exception e) { /* une demande mal formée n'arrête pas le service */ }
    }

    /**
     * La première adresse du téléphone sur le même /24 que le routeur.
     */
    private String adresseLocalePour(String routeur) {
        // Compares the first three dotted parts as strings and returns the first address from
        // Reseau.adresses() that matches, or null. For example, a.b.c.20 matches router a.b.c.1.
        for (String a : Reseau.adresses()) {
            String[] m = a.split("\\."), r = routeur.split("\\.");
            if (m.length == 4 && r.length == 4
                    && m[0].equals(r[0]) && m[1].equals(r[1]) && m[2].equals(r[2])) {
                return a;
            }
        }
        return null;
    }

    private byte[] telecharger(String url) throws Exception {
        // Holds the whole body in memory. Timeouts are 12 s to connect and 20 s to read, and the
        // connection is released in finally.
        java.net.HttpURLConnection c =
                (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setConnectTimeout(12000);
        c.setReadTimeout(20000);
        try (java.io.InputStream in = c.getInputStream();
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            byte[] bloc = new byte[8192];
            int lu;
            while ((lu = in.read(bloc)) > 0) out.write(bloc, 0, lu);
            byte[] b = out.toByteArray();
            // A body under 100 bytes is rejected, so a near-empty reply makes
            // servirDepuisLeTelephone fall back to the direct fetch.
            if (b.length < 100) throw new Exception("fichier vide");
            return b;
        } finally {
            c.disconnect();
        }
    }

    /** Le premier argument reçoit le nom ; les suivants sont posés tels quels. */
    private static String[] avecNom(String nom, String... reste) {
        // For example, avecNom("x", "=a=1") gives {"=name=x", "=a=1"}.
        String[] out = new String[reste.length + 1];
        out[0] = "=name=" + nom;
        System.arraycopy(reste, 0, out, 1, reste.length);
        return out;
    }

    private void etape(final LinearLayout journal, final String message) {
        // Can be called from the installation thread because the view is added on the main thread.
        // The colour depends on the text: one for lines starting with "échec", another for lines
        // containing the check mark, a third otherwise.
        runOnUiThread(() -> {
            TextView l = Ui.texte(this, "·  " + message, 12,
                    message.startsWith("échec") ? 0xFFF87171
                        : message.contains("✓") ? 0xFF34D399 : 0xFFF2F6FC, false);
            l.setPadding(0, Ui.dp(this, 5), 0, Ui.dp(this, 5));
            journal.addView(l);
        });
    }

    private void erreur(String titre, Exception e, Runnable reessayer) {
        // Replaces the screen with the exception message and a retry button that runs the given
        // action.
        entete(titre, "Le service n'a pas répondu : " + e.getMessage());
        TextView r = Ui.boutonFantome(this, "RÉESSAYER");
        r.setOnClickListener(v -> reessayer.run());
        contenu.addView(r);
    }

    private JSONObject appel(String urlStr, JSONObject corps) throws Exception {
        // GET when corps is null, POST with a UTF-8 JSON body otherwise; both ask for JSON in
        // return.
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setConnectTimeout(12000);
        c.setReadTimeout(20000);
        c.setRequestProperty("Accept", "application/json");
        if (corps != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(corps.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        StringBuilder sb = new StringBuilder();
        // For codes 400 and up the error stream is read instead; lines are joined without
        // separators before parsing.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                code >= 400 ? c.getErrorStream() : c.getInputStream(),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
        } finally {
            c.disconnect();
        }
        // Parsing comes before the status check, so an error code with a body that is not JSON
        // surfaces as JSONException. Otherwise the thrown message is the body's "erreur" field or
        // "refus HTTP <code>".
        JSONObject rep = new JSONObject(sb.toString());
        if (code >= 400) throw new Exception(rep.optString("erreur", "refus HTTP " + code));
        return rep;
    }
}
