/*
 * Builds a print-preview dialog for a list of ticket codes, with model chips, a tickets-per-sheet
 * stepper with sheet and grid indications, a scaled page view, previous/next navigation and a
 * button that generates and shares the PDF. The current model, tickets per sheet and page index
 * sit in one-element arrays that every click lambda shares. Changing the model or the per-sheet
 * count rebuilds the page view through regenerer. Navigation only repaints the existing view
 * through maj. The page view draws through PdfTickets.dessinerPage at PDF page size.
 */
package tech.sysavo.mikhmon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Aperçu avant impression. La planche s'affiche avec les dimensions de la page du PDF.
 * On peut changer de modèle et de nombre de tickets par feuille, naviguer entre les
 * feuilles quand il y en a plusieurs, puis générer le fichier.
 */
public final class ApercuTickets {

    private ApercuTickets() {}

    /**
     * Builds and shows the dialog, and all later state changes happen in the click handlers.
     * modele is matched against the chip labels by their text, so the starting highlight only
     * appears when it equals one of them exactly.
     */
    public static void montrer(Activity a, List<String> codes, String site, String duree, String prix, String modele, int parFeuilleInitial) {
        // An empty list returns before any view or dialog is created.
        if (codes.isEmpty()) return;
        // Single-element arrays let the lambdas below read and change the current model, per-sheet
        // count and page, since captured locals must be effectively final.
        final String[] modeleActif = { modele };
        // A non-positive initial count falls back to the model's default from PdfTickets.defaut.
        final int[] parFeuille = { parFeuilleInitial > 0 ? parFeuilleInitial : PdfTickets.defaut(modele) };
        final int[] page = { 0 };

        LinearLayout racine = new LinearLayout(a);
        racine.setOrientation(LinearLayout.VERTICAL);
        racine.setBackgroundColor(0xFF0B1220);
        int pad = Ui.dp(a, 12);
        racine.setPadding(pad, pad, pad, pad);

        // Choix du modèle
        LinearLayout styles = new LinearLayout(a);
        styles.setOrientation(LinearLayout.HORIZONTAL);
        racine.addView(styles);

        // Holds the current page view so that regenerer can remove it and put a new one in its
        // place.
        Vue[] vue = new Vue[1];

        // Indication page
        TextView indication = Ui.texte(a, "", 11, Ui.DOUX, true);
        indication.setGravity(Gravity.CENTER);
        TextView format = Ui.texte(a, "", 10, Ui.GRIS, false);
        format.setGravity(Gravity.CENTER);

        // Met la page affichée et les indications à jour
        Runnable actualiser = () -> {
            if (vue[0] != null) vue[0].changerPage(page[0]);
            int[] g = PdfTickets.grille(parFeuille[0]);
            indication.setText("feuille " + (page[0] + 1) + " / "
                    + PdfTickets.pages(codes.size(), parFeuille[0]));
            format.setText(parFeuille[0] + " par feuille  \u00b7  " + g[0] + " \u00d7 " + g[1]);
        };

        // Recrée l'aperçu avec le modèle et le nombre par feuille courants
        Runnable regenerer = () -> {
            if (vue[0] != null) racine.removeView(vue[0]);
            Vue nouvelle = new Vue(a, codes, site, duree, prix, modeleActif[0], parFeuille[0], page[0]);
            nouvelle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            // Index 2 places the new view after the chip row (0) and the per-sheet row (1), the
            // same slot the first view takes, above the navigation row.
            racine.addView(nouvelle, 2);
            vue[0] = nouvelle;
            actualiser.run();
        };

        String[] libelles = { "Souche", "Cadre", "Compact" };
        for (int i = 0; i < libelles.length; i++) {
            final String libelle = libelles[i];
            TextView chip = Ui.texte(a, libelle, 11, Ui.BLANC, true);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(Ui.dp(a, 10), Ui.dp(a, 8), Ui.dp(a, 10), Ui.dp(a, 8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.rightMargin = Ui.dp(a, 6);
            chip.setLayoutParams(lp);
            chip.setBackground(Ui.puce(a, 0, 0xFF2A3A52));
            chip.setOnClickListener(v -> {
                modeleActif[0] = libelle;
                // Clamps the page index to the last sheet for the current per-sheet count before
                // rebuilding.
                page[0] = Math.min(page[0], PdfTickets.pages(codes.size(), parFeuille[0]) - 1);
                // Re-colours every chip, giving the gradient to the chip whose text equals the
                // clicked label and the plain background to the others.
                for (int j = 0; j < styles.getChildCount(); j++) {
                    TextView c = (TextView) styles.getChildAt(j);
                    boolean actif = libelle.contentEquals(c.getText());
                    c.setTextColor(actif ? 0xFF04121A : Ui.BLANC);
                    c.setBackground(actif ? Ui.degrade(a, Ui.CYAN, Ui.VIOLET, 10) : Ui.puce(a, 0, 0xFF2A3A52));
                }
                regenerer.run();
            });
            styles.addView(chip);
        }

        // Nombre de tickets par feuille
        LinearLayout ligneParFeuille = new LinearLayout(a);
        ligneParFeuille.setOrientation(LinearLayout.HORIZONTAL);
        ligneParFeuille.setGravity(Gravity.CENTER_VERTICAL);
        ligneParFeuille.setPadding(0, Ui.dp(a, 8), 0, 0);
        TextView moins = Ui.boutonFantome(a, "\u2212");
        moins.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 44), Ui.dp(a, 38)));
        ligneParFeuille.addView(moins);
        LinearLayout groupeTexte = new LinearLayout(a);
        groupeTexte.setOrientation(LinearLayout.VERTICAL);
        groupeTexte.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        groupeTexte.addView(indication);
        groupeTexte.addView(format);
        ligneParFeuille.addView(groupeTexte);
        TextView plus = Ui.boutonFantome(a, "+");
        plus.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 44), Ui.dp(a, 38)));
        ligneParFeuille.addView(plus);
        racine.addView(ligneParFeuille);
        // These first stepper handlers are replaced further down by versions that also refresh the
        // counter.
        moins.setOnClickListener(v -> {
            parFeuille[0] = voisinChoix(parFeuille[0], -1);
            // A new per-sheet count changes how many sheets exist, so the page index restarts at
            // the first sheet.
            page[0] = 0;
            regenerer.run();
        });
        plus.setOnClickListener(v -> {
            parFeuille[0] = voisinChoix(parFeuille[0], 1);
            page[0] = 0;
            regenerer.run();
        });

        // The first view is added right after the per-sheet row, so it lands at index 2, the slot
        // that regenerer reuses.
        vue[0] = new Vue(a, codes, site, duree, prix, modeleActif[0], parFeuille[0], page[0]);
        vue[0].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        racine.addView(vue[0]);

        // Navigation : précédent / suivant
        LinearLayout navigation = new LinearLayout(a);
        navigation.setOrientation(LinearLayout.HORIZONTAL);
        navigation.setGravity(Gravity.CENTER_VERTICAL);
        navigation.setPadding(0, Ui.dp(a, 8), 0, 0);
        TextView prec = Ui.boutonFantome(a, "\u2039");
        prec.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 52), Ui.dp(a, 42)));
        prec.setOnClickListener(v -> { if (page[0] > 0) { page[0]--; actualiser.run(); } });
        navigation.addView(prec);
        TextView compteur = Ui.texte(a, "", 11, Ui.DOUX, true);
        compteur.setGravity(Gravity.CENTER);
        compteur.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        navigation.addView(compteur);
        TextView suiv = Ui.boutonFantome(a, "\u203a");
        suiv.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 52), Ui.dp(a, 42)));
        suiv.setOnClickListener(v -> {
            if (page[0] < PdfTickets.pages(codes.size(), parFeuille[0]) - 1) { page[0]++; actualiser.run(); }
        });
        navigation.addView(suiv);
        racine.addView(navigation);

        TextView telecharger = Ui.bouton(a, "FABRIQUER LE PDF");
        LinearLayout.LayoutParams lpDl = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpDl.topMargin = Ui.dp(a, 10);
        telecharger.setLayoutParams(lpDl);
        racine.addView(telecharger);

        // Rewrites the counter between the navigation arrows, using the same page count as the
        // indication line.
        Runnable majCompteur = () -> compteur.setText((page[0] + 1) + " / " + PdfTickets.pages(codes.size(), parFeuille[0]));
        // Full refresh of the page view, the indications and the counter.
        Runnable maj = () -> { actualiser.run(); majCompteur.run(); };

        vue[0].invalidate();
        maj.run();

        // setOnClickListener replaces the listeners set earlier, so from here on navigation and
        // the stepper also update the counter.
        prec.setOnClickListener(v -> { if (page[0] > 0) { page[0]--; maj.run(); } });
        suiv.setOnClickListener(v -> {
            if (page[0] < PdfTickets.pages(codes.size(), parFeuille[0]) - 1) { page[0]++; maj.run(); }
        });
        moins.setOnClickListener(v -> {
            parFeuille[0] = voisinChoix(parFeuille[0], -1);
            page[0] = 0;
            regenerer.run();
            maj.run();
        });
        plus.setOnClickListener(v -> {
            parFeuille[0] = voisinChoix(parFeuille[0], 1);
            page[0] = 0;
            regenerer.run();
            maj.run();
        });

        // Met en avant le modèle actif
        for (int j = 0; j < styles.getChildCount(); j++) {
            TextView c = (TextView) styles.getChildAt(j);
            boolean actif = modeleActif[0].contentEquals(c.getText());
            c.setTextColor(actif ? 0xFF04121A : Ui.BLANC);
            c.setBackground(actif ? Ui.degrade(a, Ui.CYAN, Ui.VIOLET, 10) : Ui.puce(a, 0, 0xFF2A3A52));
        }

        // The only dialog button closes it. Generation goes through the button inside the view.
        AlertDialog dialog = new AlertDialog.Builder(a)
            .setTitle(codes.size() + " tickets \u00b7 aper\u00e7u avant impression")
            .setView(racine)
            .setNegativeButton("Fermer", null)
            .create();

        // The dialog is dismissed before generation starts, so a failure is reported only by a
        // toast carrying the exception message.
        telecharger.setOnClickListener(v -> {
            dialog.dismiss();
            try {
                // Generation gets a copy of the codes and the model and per-sheet count current at
                // the click. The returned sheet's name appears in the toast before it is shared.
                PdfTickets.Planche f = PdfTickets.generer(a, new ArrayList<>(codes),
                    site, duree, prix, modeleActif[0], parFeuille[0]);
                Toast.makeText(a, f.nom + " \u00b7 " + parFeuille[0] + " par feuille \u00b7 T\u00e9l\u00e9chargements/Mikhmon", Toast.LENGTH_LONG).show();
                PdfTickets.partager(a, f);
            } catch (Exception e) {
                Toast.makeText(a, "PDF impossible : " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        dialog.show();
    }

    /** Choix immédiatement inférieur / supérieur à celui en cours. */
    private static int voisinChoix(int actuel, int sens) {
        int[] choix = PdfTickets.CHOIX;
        int meilleur = sens > 0 ? choix[choix.length - 1] : choix[0];
        if (sens > 0) {
            for (int c : choix) if (c > actuel) { meilleur = c; break; }
        } else {
            for (int i = choix.length - 1; i >= 0; i--) if (choix[i] < actuel) { meilleur = choix[i]; break; }
        }
        return meilleur;
    }

    /** Une feuille A4, rendue à l'échelle, avec son ombre de papier. */
    public static class Vue extends View {
        private final List<String> codes;
        private final String site, duree, prix, modele;
        private final int parFeuille;
        private int page;

        Vue(Context c, List<String> codes, String site, String duree, String prix, String modele, int parFeuille, int page) {
            super(c);
            this.codes = codes; this.site = site; this.duree = duree; this.prix = prix; this.modele = modele; this.parFeuille = parFeuille; this.page = page;
            setBackgroundColor(0xFFEFEFEF);
        }
        void changerPage(int p) { page = p; invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // 595 × 842 points is the A4 size in PDF units, and the smaller ratio keeps the whole
            // sheet visible. A 1080 × 1200 view gives echelle = min(1.815, 1.425) = 1.425, which
            // makes an 848 × 1200 sheet centred at x = 116, y = 0.
            float pageL = PdfTickets.LARGEUR, pageH = PdfTickets.HAUTEUR;
            float echelle = Math.min(getWidth() / pageL, getHeight() / pageH);
            float w = pageL * echelle, h = pageH * echelle;
            float x = (getWidth() - w) / 2f, y = (getHeight() - h) / 2f;

            Paint ombre = new Paint(Paint.ANTI_ALIAS_FLAG);
            ombre.setColor(0x33000000);
            // The shadow is drawn first, offset 2 right and 3 down, so the white sheet painted
            // over it leaves it visible only along those edges.
            canvas.drawRoundRect(new RectF(x + 2, y + 3, x + w + 2, y + h + 3), 4, 4, ombre);
            Paint blanc = new Paint();
            blanc.setColor(0xFFFFFFFF);
            canvas.drawRect(new RectF(x, y, x + w, y + h), blanc);

            // Clip, translate and scale let dessinerPage draw in page units, and restore undoes
            // them for the rest of the view's drawing.
            canvas.save();
            canvas.clipRect(x, y, x + w, y + h);
            canvas.translate(x, y);
            canvas.scale(echelle, echelle);
            PdfTickets.dessinerPage(canvas, codes, page, site, duree, prix, modele, parFeuille);
            canvas.restore();
        }
    }
}
