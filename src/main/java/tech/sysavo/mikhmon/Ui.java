/*
 * Builds a dark-themed Android interface in code, offering ARGB color constants, a dp-to-pixel
 * converter, GradientDrawable factories and TextView/View factories that combine them. Every size
 * argument is in dp and goes through dp(), which scales by the density of the given Context, so
 * each helper needs a Context for the target screen. The higher-level factories (tuile, etat,
 * bouton, avatar) first style text through texte, then set a drawable from carte, puce or degrade
 * as the background. Each call returns a new drawable or view that is not yet attached to any
 * layout.
 */
package tech.sysavo.mikhmon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Design system sombre de MikhMon Mobile.
 * Fournit palette, rayons, dégradés et usines de widgets.
 */
public final class Ui {

    // Fonds & surfaces
    public static final int FOND        = 0xFF050810;
    public static final int FOND_HAUT   = 0xFF0A1526;
    public static final int CARTE       = 0xFF0C1523;
    public static final int CARTE_HAUTE = 0xFF111D2F;
    public static final int TRAIT       = 0xFF1B2536;

    // Couleurs sémantiques
    public static final int CYAN   = 0xFF22D3EE;
    public static final int VERT   = 0xFF34D399;
    public static final int AMBRE  = 0xFFFBBF24;
    public static final int ROUGE  = 0xFFF87171;
    public static final int GRIS   = 0xFF5A6678;
    public static final int VIOLET = 0xFF8B5CF6;

    // Texte
    public static final int BLANC = 0xFFF2F6FC;
    public static final int DOUX  = 0xFF7C8BA1;

    /**
     * The private constructor prevents instances, since the class only exposes static members.
     */
    private Ui() {
    }

    public static int dp(Context c, float value) {
        // Multiplies by the screen density and rounds to the nearest pixel, so 16 dp at density
        // 2.75 gives 44, and 0.6 dp at density 0.75 rounds down to 0.
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    public static LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Width and height are passed through unchanged as pixels or MATCH_PARENT/WRAP_CONTENT, and
     * only the top margin is converted from dp.
     */
    public static LinearLayout.LayoutParams lpm(Context c, int width, int height, float topDp) {
        final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, height);
        p.topMargin = dp(c, topDp);
        return p;
    }

    // Géométrie

    /** Dégradé diagonal arrondi. */
    public static GradientDrawable degrade(Context c, int clair, int sombre, float rayonDp) {
        // The clair color sits at the top-left corner and fades to sombre at the bottom-right.
        final GradientDrawable g = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[] { clair, sombre });
        g.setCornerRadius(dp(c, rayonDp));
        return g;
    }

    public static GradientDrawable rond(Context c, int couleur) {
        // An OVAL fills the view's bounds, so it only draws a circle when the view is square. The
        // Context parameter is not used.
        final GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(couleur);
        return g;
    }

    /** Carte unie sobre. */
    public static GradientDrawable carte(Context c) {
        final GradientDrawable g = new GradientDrawable();
        g.setColor(CARTE);
        g.setCornerRadius(dp(c, 20));
        g.setStroke(dp(c, 1), TRAIT);
        return g;
    }

    /** Carte plus claire au contour coloré. */
    public static GradientDrawable carteAccent(Context c, int accent) {
        final GradientDrawable g = new GradientDrawable();
        g.setColor(CARTE_HAUTE);
        g.setCornerRadius(dp(c, 20));
        g.setStroke(dp(c, 1), accent);
        return g;
    }

    public static GradientDrawable puce(Context c, int fond, int contour) {
        final GradientDrawable g = new GradientDrawable();
        g.setColor(fond);
        // A 999 dp radius exceeds half the height of any ordinary pill, so both ends draw fully
        // rounded.
        g.setCornerRadius(dp(c, 999));
        // A contour of 0 means no stroke. Because 0 is also fully transparent black, passing
        // Color.TRANSPARENT has the same effect.
        if (contour != 0) {
            g.setStroke(dp(c, 1), contour);
        }
        return g;
    }

    // Texte

    public static TextView texte(Context c, String texte, float sp, int couleur, boolean gras) {
        final TextView t = new TextView(c);
        t.setText(texte);
        t.setTextSize(sp);
        t.setTextColor(couleur);
        // Non-bold text keeps the TextView's default typeface.
        if (gras) {
            t.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        }
        return t;
    }

    /** Titre de section discret, en majuscules. */
    public static TextView section(Context c, String titre) {
        // toUpperCase() without a Locale uses the device's default locale, and a null titre
        // throws.
        final TextView t = texte(c, titre.toUpperCase(), 11, CYAN, true);
        t.setLetterSpacing(0.18f);
        t.setPadding(0, dp(c, 22), 0, dp(c, 10));
        return t;
    }

    /** Libellé de ligne. */
    public static TextView etiquette(Context c, String texte) {
        final TextView t = texte(c, texte, 12, DOUX, false);
        t.setLetterSpacing(0.04f);
        return t;
    }

    /** Valeur de ligne. */
    public static TextView valeur(Context c, String texte) {
        return texte(c, texte, 15, BLANC, true);
    }

    /** Pastille de statut : point coloré + libellé dans un fond teinté. */
    public static TextView etat(Context c, String libelle, int couleur) {
        final TextView t = texte(c, "\u25CF  " + libelle, 11, couleur, true);
        // An alpha of 38 out of 255 (about 15%) tints the pill with the dot's own color. Passing 0
        // as the contour leaves it without a border.
        t.setBackground(puce(c, Color.argb(38, Color.red(couleur), Color.green(couleur), Color.blue(couleur)), 0));
        t.setPadding(dp(c, 10), dp(c, 5), dp(c, 10), dp(c, 5));
        return t;
    }

    // Boutons

    /** Action principale : dégradé cyan → violet. */
    public static TextView bouton(Context c, String libelle) {
        final TextView b = texte(c, libelle, 14, 0xFF04121A, true);
        b.setGravity(Gravity.CENTER);
        b.setLetterSpacing(0.06f);
        b.setBackground(degrade(c, CYAN, VIOLET, 16));
        b.setPadding(dp(c, 18), dp(c, 14), dp(c, 18), dp(c, 14));
        return b;
    }

    /** Action secondaire : contour fin, fond transparent. */
    public static TextView boutonFantome(Context c, String libelle) {
        final TextView b = texte(c, libelle, 13, BLANC, true);
        b.setGravity(Gravity.CENTER);
        final GradientDrawable g = new GradientDrawable();
        // The transparent fill leaves only the 1 dp border visible.
        g.setColor(Color.TRANSPARENT);
        g.setCornerRadius(dp(c, 14));
        g.setStroke(dp(c, 1), 0xFF2A3A52);
        b.setBackground(g);
        b.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
        return b;
    }

    // Éléments décoratifs

    /** Trait horizontal fin, d'au moins un pixel. */
    public static View trait(Context c) {
        final View v = new View(c);
        v.setBackgroundColor(TRAIT);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(c, 0.6f))));
        return v;
    }

    public static View espace(Context c, float hauteurDp) {
        final View v = new View(c);
        // The 1 px width is a placeholder, since only the height matters in a vertical
        // LinearLayout.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, hauteurDp)));
        return v;
    }

    /**
     * Tuile étiquette/valeur réutilisable sur une carte sobre.
     */
    public static LinearLayout tuile(Context c, String libelle, String valeurTexte) {
        final LinearLayout t = new LinearLayout(c);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setBackground(carte(c));
        t.setPadding(dp(c, 16), dp(c, 14), dp(c, 16), dp(c, 14));
        final TextView l = etiquette(c, libelle.toUpperCase());
        // These values override the 0.04 spacing and 12 sp size that etiquette applied, giving a
        // smaller, wider-spaced label.
        l.setLetterSpacing(0.12f);
        l.setTextSize(10);
        t.addView(l);
        final TextView v = texte(c, valeurTexte, 17, BLANC, true);
        v.setPadding(0, dp(c, 4), 0, 0);
        t.addView(v);
        return t;
    }

    /** Pastille avatar circulaire portant jusqu'à deux initiales. */
    public static TextView avatar(Context c, String nom, int taille) {
        String initiales = "";
        // Splits on runs of whitespace, hyphens or underscores and keeps the first letters of the
        // first two non-empty words, so "jean-luc martin" gives "JL". trim does not remove a
        // leading hyphen, so "-abc" yields an empty first token, which the isEmpty check skips,
        // giving "A".
        for (String mot : nom.trim().split("[\\s\\-_]+")) {
            if (!mot.isEmpty() && initiales.length() < 2) {
                initiales += mot.substring(0, 1).toUpperCase();
            }
        }
        // A blank name trims to "", which splits into a single empty token, so no initial is
        // collected and "?" is shown.
        if (initiales.isEmpty()) {
            initiales = "?";
        }
        // taille is in dp. Sizes up to 44 use 14 sp text and larger ones use 17 sp. The square
        // layout params let the 999 dp radius draw the gradient as a circle.
        final TextView a = texte(c, initiales, taille <= 44 ? 14 : 17, 0xFF04121A, true);
        a.setGravity(Gravity.CENTER);
        a.setBackground(degrade(c, CYAN, VIOLET, 999));
        a.setLayoutParams(new LinearLayout.LayoutParams(dp(c, taille), dp(c, taille)));
        return a;
    }
}
