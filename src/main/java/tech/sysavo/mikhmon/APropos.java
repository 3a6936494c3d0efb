/*
 * Builds the about screen entirely in code, with no layout resource: onCreate stacks a fixed
 * header above a scroll view whose vertical column receives, in order, the app card, an
 * update-check card, contact cards, a payment card and a usage-policy card. The private helpers
 * each return one freshly built view that onCreate adds, so the on-screen order is the order of
 * the addView calls. The only state is the string constants, which feed both what is displayed and
 * the dial, WhatsApp and clipboard actions.
 */
package tech.sysavo.mikhmon;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Page « À propos » : présentation de l'application, contact, adresses de paiement
 * (don / soutien) et politique d'utilisation.
 */
public class APropos extends Activity {

    // Numéros de contact
    private static final String TEL_BURKINA   = "+22600000000";
    /**
     * Used twice below, once as a contact card and once as a payment entry, so editing it changes
     * both.
     */
    private static final String TEL_GUINEE    = "+224600000000";
    /**
     * Shown only in the payment card, never as a contact.
     */
    private static final String TEL_MOBILE_MONEY = "+22600000001";

    // Adresses de paiement (don / soutien)
    private static final String BTC = "bc1qexampleaddress0000000000000000000000";
    private static final String EVM = "0x0000000000000000000000000000000000000000";

    /**
     * Everything is rebuilt from scratch on each creation; the saved bundle is only handed to the
     * superclass.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout racine =
            new LinearLayout(this);
        racine.setOrientation(LinearLayout.VERTICAL);
        racine.setBackgroundColor(Ui.FOND);
        // Lets the root pad itself for the status and navigation bars so the header is not drawn
        // under them.
        racine.setFitsSystemWindows(true);
        setContentView(racine);

        // Added to the root rather than to the scrolling column, so the header stays in place
        // while the content scrolls.
        racine.addView(entete());

        ScrollView sc = new ScrollView(this);
        // Contenu étiré sur toute la hauteur de l'écran s'il est court, défilant s'il est plus long.
        sc.setFillViewport(true);
        LinearLayout corps = new LinearLayout(this);
        corps.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 18);
        // The 30dp bottom padding keeps the last line clear of the screen edge when scrolled to
        // the end.
        corps.setPadding(pad, 0, pad, Ui.dp(this, 30));
        sc.addView(corps);
        // Height 0 with weight 1 gives the scroll view exactly the height left under the header.
        racine.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // --- À propos de l'application ---
        corps.addView(Ui.section(this, "L'application"));
        LinearLayout carteApp = carte();
        carteApp.addView(Ui.texte(this, "Mikhmon Ultimate Unlimited", 17, Ui.BLANC, true));
        // The value comes from Maj.versionInstallee each time the screen is built.
        carteApp.addView(ligne("Version installée", Maj.versionInstallee(this)));
        carteApp.addView(ligne("Édition", "Classic · locale, sans serveur"));
        carteApp.addView(ligne("Routeurs", "Réseau local ou accès distant"));
        corps.addView(carteApp);

        // Petite signature, juste sous la fiche de l'app.
        TextView signature =
            Ui.texte(this, "Made with ❤️ By Alex Dev", 13, Ui.CYAN, true);
        signature.setGravity(Gravity.CENTER);
        signature.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 6));
        corps.addView(signature);

        // --- Mises à jour ---
        corps.addView(Ui.section(this, "Mise à jour"));
        LinearLayout carteMaj = carte();
        carteMaj.addView(Ui.texte(this, "Les nouvelles versions publiées en long terme ou en accès public apparaissent ici dès leur mise en ligne.", 12, Ui.DOUX, false));
        final TextView bMaj = Ui.bouton(this, "VÉRIFIER LA MISE À JOUR");
        LinearLayout.LayoutParams lpMaj = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpMaj.topMargin = Ui.dp(this, 12);
        bMaj.setLayoutParams(lpMaj);
        // The check starts on each tap, handing MajMain.verifier this activity and the tapped
        // button.
        bMaj.setOnClickListener(v -> MajMain.verifier(this, bMaj, true));
        carteMaj.addView(bMaj);
        corps.addView(carteMaj);

        // --- Contact : développeur de l'application (pour tout projet / installation) ---
        corps.addView(Ui.section(this, "Me contacter"));
        corps.addView(Ui.texte(this,
            "Un projet, une installation, un dépannage : appelle ou écris.", 12,
            Ui.DOUX, false));
        // Each call builds its own card via carte(), so the two numbers sit in separate framed
        // rows.
        corps.addView(contact("Burkina Faso", TEL_BURKINA));
        corps.addView(contact("Guinée",      TEL_GUINEE));
        TextView bWa = Ui.boutonFantome(this, "ÉCRIRE SUR WHATSAPP");
        LinearLayout.LayoutParams lpWa =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpWa.topMargin = Ui.dp(this, 8);
        bWa.setLayoutParams(lpWa);
        // WhatsApp always targets the first contact number, whichever card the user looked at.
        bWa.setOnClickListener(v -> ouvrirWhatsApp(TEL_BURKINA));
        corps.addView(bWa);

        // --- Soutenir le projet : dons / appui au développement ---
        corps.addView(Ui.section(this, "Soutenir le projet"));
        corps.addView(Ui.texte(this,
            "Appui au développement, aux essais sur le terrain et à l'hébergement.", 12,
            Ui.DOUX, false));
        LinearLayout carteDons = carte();
        // Each entry copies its own value on tap; the Guinea number is reused here from the
        // contact section.
        carteDons.addView(etiquettePaiement("Bitcoin — BTC", BTC));
        carteDons.addView(etiquettePaiement("Ethereum et EVM", EVM));
        carteDons.addView(etiquettePaiement("Mobile Money — Wave, Orange Money", TEL_MOBILE_MONEY));
        carteDons.addView(etiquettePaiement("Orange Money Guinée", TEL_GUINEE));
        corps.addView(carteDons);
        TextView merci = Ui.texte(this,
            "Un appui sur une adresse la copie dans le presse-papiers.", 11, Ui.GRIS, false);
        merci.setPadding(0, Ui.dp(this, 8), 0, 0);
        corps.addView(merci);

        // --- Politique d'utilisation ---
        corps.addView(Ui.section(this, "Politique d'utilisation"));
        LinearLayout carteUse = carte();
        carteUse.addView(paragraphe("Mikhmon Ultimate Unlimited sert à administrer des routeurs MikroTik dont tu détiens l'accès. Les identifiants restent sur le téléphone : rien n'est envoyé à un serveur, aucun compte n'est créé."));
        carteUse.addView(paragraphe("Les tickets générés sont des comptes hotspot créés sur ton propre routeur. Ils t'engagent : prix affiché, durée annoncée, service rendu."));
        carteUse.addView(paragraphe("L'application n'accède ni aux contacts, ni aux messages, ni à la position. Elle se connecte uniquement aux routeurs que tu déclares, et au serveur de mise à jour pour connaître la dernière version."));
        carteUse.addView(paragraphe("Toute utilisation pour administrer un équipement sans autorisation est hors du cadre prévu et reste sous ta responsabilité."));
        corps.addView(carteUse);

        TextView pied = Ui.texte(this, "© 2026 NovaLab · Alex Martin", 11, Ui.GRIS, false);
        pied.setGravity(Gravity.CENTER);
        pied.setPadding(0, Ui.dp(this, 24), 0, 0);
        corps.addView(pied);
    }

    // ---------- Widgets ----------

    private View entete() {
        // The header gradient runs from Ui.FOND_HAUT to Ui.FOND, the same color the root uses, so
        // it blends into the content below.
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackground(Ui.degrade(this, Ui.FOND_HAUT, Ui.FOND, 0));
        int p = Ui.dp(this, 18);
        bar.setPadding(p, Ui.dp(this, 14), p, Ui.dp(this, 12));

        LinearLayout titre = new LinearLayout(this);
        titre.setOrientation(LinearLayout.HORIZONTAL);
        titre.setGravity(Gravity.CENTER_VERTICAL);
        TextView retour = Ui.texte(this, "‹", 30, Ui.BLANC, true);
        retour.setGravity(Gravity.CENTER);
        retour.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 40)));
        // Tapping the arrow only finishes this activity, returning to whatever screen started it.
        retour.setOnClickListener(v -> finish());
        titre.addView(retour);
        titre.addView(Ui.avatar(this, "NovaLab", 44));
        LinearLayout mid = new LinearLayout(this);
        mid.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 makes the title column take all space left after the arrow and
        // avatar.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = Ui.dp(this, 12);
        mid.setLayoutParams(lp);
        mid.addView(Ui.texte(this, "À propos", 18, Ui.BLANC, true));
        mid.addView(Ui.texte(this, "NovaLab · Alex Dev", 11, Ui.DOUX, false));
        titre.addView(mid);
        bar.addView(titre);
        return bar;
    }

    /**
     * Shared card frame: vertical, full width, 16dp padding and a 10dp gap below; contact()
     * switches it to horizontal after the fact.
     */
    private LinearLayout carte() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(Ui.carte(this));
        int p = Ui.dp(this, 16);
        c.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 10);
        c.setLayoutParams(lp);
        return c;
    }

    /** Ligne « libellé : valeur » (valeur en gras à droite). */
    private View ligne(String libelle, String valeur) {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setPadding(0, Ui.dp(this, 7), 0, 0);
        TextView a = Ui.etiquette(this, libelle);
        // As the only weighted child, the label gets all the width the value does not use, which
        // pushes the value to the right edge of the row.
        a.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.45f));
        l.addView(a);
        l.addView(Ui.texte(this, valeur, 13, Ui.BLANC, true));
        return l;
    }

    private View paragraphe(String texte) {
        TextView t = Ui.texte(this, texte, 12.5f, Ui.DOUX, false);
        // Adds 3dp between lines of long policy text; the 10dp bottom padding separates
        // consecutive paragraphs inside one card.
        t.setLineSpacing(Ui.dp(this, 3), 1f);
        t.setPadding(0, 0, 0, Ui.dp(this, 10));
        return t;
    }

    /** Carte de contact : pays + numéro + bouton Appeler. */
    private LinearLayout contact(String pays, String num) {
        LinearLayout c = carte();
        // Orientation is overridden after carte() so the number and the button share one row, the
        // text column stretching by weight and the button keeping its own width.
        c.setOrientation(LinearLayout.HORIZONTAL);
        c.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout mid = new LinearLayout(this);
        mid.setOrientation(LinearLayout.VERTICAL);
        mid.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mid.addView(Ui.texte(this, pays, 12, Ui.DOUX, false));
        // The displayed number is grouped by formater, while the dial intent below uses the raw
        // num.
        TextView n = Ui.texte(this, formater(num), 16, Ui.BLANC, true);
        n.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        mid.addView(n);
        c.addView(mid);
        TextView bApp = Ui.texte(this, "APPELER", 11, Ui.CYAN, true);
        bApp.setLetterSpacing(0.1f);
        bApp.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        bApp.setBackground(Ui.puce(this, 0x2222D3EE, 0));
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is involved.
        bApp.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num))));
        c.addView(bApp);
        return c;
    }

    /** Bloc de paiement : libellé + adresse, appui = copie dans le presse-papiers. */
    private View etiquettePaiement(String libelle, String valeur) {
        LinearLayout bloc = new LinearLayout(this);
        bloc.setOrientation(LinearLayout.VERTICAL);
        bloc.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        TextView lib = Ui.texte(this, libelle, 11, Ui.CYAN, true);
        lib.setLetterSpacing(0.08f);
        bloc.addView(lib);
        TextView val = Ui.texte(this, valeur, 12.5f, Ui.BLANC, false);
        val.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        val.setPadding(0, Ui.dp(this, 4), 0, 0);
        // Also lets the user select the value by long press.
        val.setTextIsSelectable(true);
        bloc.addView(val);
        bloc.setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The label doubles as the clip description; the copied text is the raw value,
            // unformatted.
            cm.setPrimaryClip(ClipData.newPlainText(libelle, valeur));
            Toast.makeText(this, libelle + " copié", Toast.LENGTH_SHORT).show();
        });
        return bloc;
    }

    private void ouvrirWhatsApp(String num) {
        try {
            // The wa.me link takes the number as bare digits, so the plus sign is removed:
            // +22600000000 becomes 22600000000.
            String n = num.replace("+", "");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + n)));
        } catch (Exception e) {
            Toast.makeText(this, "WhatsApp n'est pas installé", Toast.LENGTH_SHORT).show();
        }
    }

    /** Met en forme un numéro international en groupes lisibles. */
    private static String formater(String num) {
        // Numbers under 11 characters are returned untouched.
        if (num.length() < 11) return num;
        // The first four characters form the country prefix group, for example +226.
        StringBuilder b = new StringBuilder(num.substring(0, 4)).append(" ");
        String reste = num.substring(4);
        for (int i = 0; i < reste.length(); i += 2) {
            // The rest is cut into pairs, the last one possibly a single digit: +224600000000
            // gives +224 60 00 00 00 0.
            b.append(reste, i, Math.min(i + 2, reste.length())).append(" ");
        }
        // Trim removes the space appended after the last group.
        return b.toString().trim();
    }
}
