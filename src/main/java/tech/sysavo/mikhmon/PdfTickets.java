/*
 * Renders hotspot ticket codes onto A4 PDF pages, several per page, then saves the PDF and can
 * hand it to a share chooser. generer counts pages, calls dessinerPage once per page, and then
 * passes the finished document to ecrire. dessinerPage lays out the grid chosen by grille, and it
 * draws each cell with souche, cadre or compact according to the style. The PDF is saved through
 * MediaStore or to an app folder, and the URI and file name come back as a Planche. grille,
 * parPage and pages all share the same body geometry as dessinerPage, so the page count always
 * matches what is drawn.
 */
package tech.sysavo.mikhmon;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Génère une planche PDF de tickets hotspot au format A4, plusieurs tickets par feuille,
 * puis l'enregistre dans Téléchargements/Mikhmon (Android 10+ via MediaStore) ou, à défaut,
 * dans le dossier de l'application — renvoie l'URI pour un partage direct.
 */
public final class PdfTickets {

    private PdfTickets() {}

    /** Styles de ticket. */
    public static final String SOUCHE = "Souche";
    /**
     * Any style string other than CADRE or COMPACT, including null, is drawn as a stub ticket by
     * dessinerPage.
     */
    public static final String CADRE = "Cadre";
    public static final String COMPACT = "Compact";

    private static final int NOIR = 0xFF000000;
    private static final int GRIS = 0xFF555555;
    private static final int FILET = 0xFF222222;

    /**
     * Page margin in PDF points on every side; ENTETE is the extra band under the top margin kept
     * for the title and rule.
     */
    private static final float MARGE = 28f;
    private static final float ENTETE = 30f;
    /**
     * A4 size in PDF points (1/72 inch); this is the page size passed to PdfDocument.PageInfo in
     * generer.
     */
    public static final int LARGEUR = 595, HAUTEUR = 842;

    /**
     * Suggested tickets per page: 36 for the compact style and 18 for every other style, including
     * null.
     */
    public static int defaut(String style) {
        return COMPACT.equals(style) ? 36 : 18;
    }

    public static final class Planche {
        /**
         * Holds the saved PDF's URI and file name, so that partager can send it later.
         */
        public final Uri uri; public final String nom;
        Planche(Uri uri,String nom){ this.uri=uri; this.nom=nom; }
    }

    /** Nombres de tickets par feuille proposés. */
    public static final int[] CHOIX = {6, 8, 12, 16, 18, 24, 30, 36, 40, 48, 60};

    /**
     * Choisit la grille (colonnes, lignes) dont les cases ont un rapport largeur/hauteur
     * le plus proche de 1,7, en pénalisant les cases laissées vides.
     */
    public static int[] grille(int parFeuille) {
        // Scores every column count from 1 to n, and the row count is the fewest rows that hold n.
        // With 18 tickets, 3×6 gives cells about 179.7×126 pt (ratio 1.43, score 0.27), while 4×5
        // scores about 1.51 because of its ratio gap and two empty cells, so 3×6 wins. With 36
        // tickets, 4×9 gives a ratio of 1.60 and wins. Values of zero or less are treated as 1.
        final int n = Math.max(1, parFeuille);
        int meilleureC = 3, meilleureL = (int) Math.ceil(n / 3.0);
        double meilleurEcart = Double.MAX_VALUE;
        // Body area is 539×756 pt: the page minus side margins, the bottom margin, and the top
        // margin plus header band.
        final float corpsL = LARGEUR - 2 * MARGE;
        final float corpsH = HAUTEUR - MARGE - (MARGE + ENTETE);
        for (int c = 1; c <= n; c++) {
            int l = (int) Math.ceil(n / (double) c);
            float w = corpsL / c, h = corpsH / l;
            // Skips grids whose rows would be under 26 pt high, which limits the grid to 29 rows
            // (756/29 ≈ 26.07).
            if (h < 26f) continue;
            // Each empty cell adds 0.35 to the score, so a grid that wastes space can still win
            // when its ratio is much better. For 7 tickets, 2×4 (one empty cell) beats 1×7 and
            // 3×3.
            double vides = c * l - n;
            double score = Math.abs(w / h - 1.70) + vides * 0.35;
            if (score < meilleurEcart) { meilleurEcart = score; meilleureC = c; meilleureL = l; }
        }
        return new int[]{meilleureC, meilleureL};
    }

    /**
     * Real capacity of a page, which can be more than requested: 7 gives a 2×4 grid, so 8.
     */
    public static int parPage(int parFeuille) {
        int[] g = grille(parFeuille);
        return g[0] * g[1];
    }

    /**
     * Always at least one page, so an empty list still gives one page with only its header and
     * footer; 40 tickets at 18 per page give ceil(40/18) = 3.
     */
    public static int pages(int total, int parFeuille) {
        return Math.max(1, (int) Math.ceil(total / (double) parPage(parFeuille)));
    }

    public static void dessinerPage(Canvas c, List<String> codes, int pageIdx,
                                    String titre, String duree, String prix, String style,
                                    int parFeuille) {
        // The shared Paint is changed again and again by the ticket drawers, so each draw sets its
        // own typeface, size and colour before it writes text.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        c.drawColor(0xFFFFFFFF);
        int[] g = grille(parFeuille);
        final int COLONNES = g[0], LIGNES = g[1];
        final int PAR = COLONNES * LIGNES;
        // Index of this page's first code in the full list; the loop below stops at the list's
        // end, so the last page may be partly filled.
        int debut = pageIdx * PAR;

        // Filet sous l'en-tête.
        p.setColor(FILET);
        p.setStrokeWidth(0.6f);
        // Rule across the top margin line at y = 28; the title baseline sits 8 pt above it and the
        // grid starts 30 pt below it.
        c.drawLine(MARGE, MARGE, LARGEUR - MARGE, MARGE, p);

        p.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        p.setTextSize(9.5f);
        p.setColor(NOIR);
        String ent = titre.toUpperCase();
        c.drawText(ent, (LARGEUR - p.measureText(ent)) / 2f, MARGE - 8f, p);

        p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        p.setTextSize(7f);
        p.setColor(GRIS);
        // The footer gives the page's grid capacity and not the number of tickets actually drawn
        // on it.
        String pied = "feuille " + (pageIdx + 1) + " · " + PAR + " tickets";
        // Right-aligned at y = 826, in the bottom margin below the body, which ends at y = 814.
        c.drawText(pied, LARGEUR - MARGE - p.measureText(pied), HAUTEUR - 16f, p);

        float corpsLargeur = LARGEUR - 2 * MARGE, corpsHauteur = HAUTEUR - MARGE - (MARGE + ENTETE);
        float cw = corpsLargeur / COLONNES, ch = corpsHauteur / LIGNES;
        for (int i = debut, n = 0; i < Math.min(debut + PAR, codes.size()); i++, n++) {
            // Fills cells row by row: n counts tickets on this page, so n = 5 with 3 columns goes
            // to row 1, column 2.
            int col = n % COLONNES, ligne = n / COLONNES;
            float x = MARGE + col * cw, y = MARGE + ENTETE + ligne * ch;
            // Le ticket occupe sa case, avec un retrait de 4 pt de chaque côté.
            RectF r = new RectF(x + 4f, y + 4f, x + cw - 4f, y + ch - 4f);
            if (COMPACT.equals(style)) compact(c, p, r, codes.get(i), duree, prix);
            else if (CADRE.equals(style)) cadre(c, p, r, codes.get(i), titre, duree, prix);
            else souche(c, p, r, codes.get(i), titre, duree, prix);
        }
    }

    private static float echelle(float hauteur, float ratio, float minimum, float maximum) {
        // Clamps a size that grows with the ticket height; for example echelle(118, 0.28, 9, 64)
        // gives 33.04.
        return Math.max(minimum, Math.min(maximum, hauteur * ratio));
    }

    private static float tailleQuiTient(Paint p, String texte, float largeur, float taille) {
        // Measures at size 100 and scales linearly: a code 250 wide at size 100 fitting 150 pt
        // gives 60, capped at taille. It leaves the paint at size 100, so callers must set the
        // size again afterward, and an empty text returns taille.
        p.setTextSize(100f);
        float mesure = p.measureText(texte);
        return mesure <= 0 ? taille : Math.min(taille, largeur * 100f / mesure);
    }

    /** Ticket à souche : titre en tête, code au centre, pied et encoches latérales. */
    private static void souche(Canvas c, Paint p, RectF r, String code,
                               String titre, String duree, String prix) {
        final float h = r.height();
        // In a 118 pt ticket (18 per page) the radius is 9, the label is 8.85, the code is capped
        // at 33.04 and the header is 19 pt.
        final float radius = Math.max(4f, Math.min(9f, h * 0.10f));
        final float labelSize = echelle(h, 0.075f, 5.5f, 9f);
        final float codeSize = echelle(h, 0.28f, 9f, 64f);
        final float headerH = Math.max(11f, Math.min(19f, h * 0.18f));

        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        line.setColor(NOIR);
        line.setStrokeWidth(1.1f);
        c.drawRoundRect(r, radius, radius, line);

        p.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        p.setTextSize(labelSize);
        p.setColor(GRIS);
        // The title is cut with an ellipsis to fit within 6 pt of padding on each side.
        String label = ajuster(p, titre.toUpperCase(), r.width() - 12f);
        c.drawText(label, r.centerX() - p.measureText(label) / 2f, r.top + headerH * 0.75f, p);

        RectF body = new RectF(r.left + 3f, r.top + headerH, r.right - 3f, r.bottom - 3f);
        line.setStrokeWidth(0.5f);
        c.drawRoundRect(body, Math.max(3f, radius - 2f), Math.max(3f, radius - 2f), line);

        // Reserves 4.6 label heights at the bottom exactly when pied will use its two-line layout
        // (h ≥ 72 and a price is set), so the code is centred in the space above it.
        final float footer = h >= 72f && !prix.isEmpty() ? labelSize * 4.6f : 0f;
        final float code_center = (body.top + (body.bottom - footer)) / 2f;
        p.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        float available = body.width() - 22f;
        // The code size is the smaller of the size that fits the width and 55% of the free body
        // height, and never less than 9 from the height limit.
        float span = Math.min(tailleQuiTient(p, code, available, codeSize), Math.max(9f, (body.bottom - footer - body.top) * 0.55f));
        p.setTextSize(span);
        p.setColor(NOIR);
        // The baseline sits 0.35 × size below the centre line, which roughly centres capital
        // letters and digits on it.
        c.drawText(code, body.centerX() - p.measureText(code) / 2f, code_center + span * 0.35f, p);

        // Tickets under 55 pt high get no footer at all, even though a duration or price may be
        // set.
        if (h >= 55f) pied(c, p, body, duree, prix, labelSize, h);

        line.setStrokeWidth(0.5f);
        // Short ticks 8 pt apart across each side edge mark the notches at mid-height.
        c.drawLine(r.left - 2f, r.centerY() - 4f, r.left + 2f, r.centerY() - 4f, line);
        c.drawLine(r.left - 2f, r.centerY() + 4f, r.left + 2f, r.centerY() + 4f, line);
        c.drawLine(r.right - 2f, r.centerY() - 4f, r.right + 2f, r.centerY() - 4f, line);
        c.drawLine(r.right - 2f, r.centerY() + 4f, r.right + 2f, r.centerY() + 4f, line);
    }

    /** Ticket à bandeau noir portant le titre, code au centre. */
    private static void cadre(Canvas c, Paint p, RectF r, String code,
                              String titre, String duree, String prix) {
        final float h = r.height();
        final float radius = Math.max(5f, Math.min(10f, h * 0.11f));
        final float labelSize = echelle(h, 0.07f, 5.5f, 9f);
        final float codeSize = echelle(h, 0.30f, 9f, 68f);
        final float headerH = Math.max(13f, Math.min(24f, h * 0.20f));

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(NOIR);
        Path path = new Path();
        // The radii array holds x,y pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, so only the top of the black band is rounded and it follows the
        // outline.
        path.addRoundRect(new RectF(r.left, r.top, r.right, r.top + headerH),
                new float[]{radius, radius, radius, radius, 0,0,0,0}, Path.Direction.CW);
        c.drawPath(path, fill);

        // The same paint first fills the band and is then switched to stroke for the outline, so
        // the band must be drawn first.
        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeWidth(0.9f);
        c.drawRoundRect(r, radius, radius, fill);

        p.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        p.setTextSize(labelSize);
        // White label on the black band.
        p.setColor(0xFFFFFFFF);
        String label = ajuster(p, titre.toUpperCase(), r.width() - 12f);
        c.drawText(label, r.centerX() - p.measureText(label) / 2f, r.top + headerH * 0.68f, p);

        // Uses the same footer reservation rule as souche, matched to pied's two-line layout.
        float footer = h >= 72f && !prix.isEmpty() ? labelSize * 4.6f : 0f;
        float center = (r.top + headerH + (r.bottom - footer)) / 2f;
        p.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        float span = Math.min(tailleQuiTient(p, code, r.width() - 22f, codeSize), Math.max(9f, (r.bottom - footer - r.top - headerH) * 0.58f));
        p.setTextSize(span);
        p.setColor(NOIR);
        c.drawText(code, r.centerX() - p.measureText(code) / 2f, center + span * 0.35f, p);

        // The footer box is inset 4 pt on each side and starts under the band, so pied centres and
        // bottom-aligns text inside the white area.
        if (h >= 55f) pied(c, p, new RectF(r.left + 4f, r.top + headerH, r.right - 4f, r.bottom - 2f), duree, prix, labelSize, h);
    }

    /** Ticket minimal : code au centre, offre en bas. */
    private static void compact(Canvas c, Paint p, RectF r, String code, String duree, String prix) {
        final float h = r.height();
        // Sizes are kept small because compact tickets usually come 36 to a page, which gives
        // cells of about 76 pt.
        final float codeSize = echelle(h, 0.24f, 8f, 24f);
        final float infoSize = echelle(h, 0.065f, 4.6f, 6.5f);
        final float radius = Math.max(3f, Math.min(6f, h * 0.07f));
        Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
        box.setStyle(Paint.Style.STROKE);
        box.setStrokeWidth(0.6f);
        box.setColor(FILET);
        c.drawRoundRect(r, radius, radius, box);

        p.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        float available = r.width() - 14f;
        float span = tailleQuiTient(p, code, available, codeSize);
        p.setTextSize(span);
        p.setColor(NOIR);
        // The baseline is only 0.10 × size below centre, which leaves the lower part of the ticket
        // for the offer line.
        c.drawText(code, r.centerX() - p.measureText(code) / 2f, r.centerY() + span * 0.10f, p);

        p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        p.setTextSize(infoSize);
        p.setColor(GRIS);
        String info = offre(duree, prix);
        // The offer line is left out on tickets under 42 pt high or when both the duration and
        // price are empty.
        if (!info.isEmpty() && h >= 42f) {
            info = ajuster(p, info, r.width() - 6f);
            c.drawText(info, r.centerX() - p.measureText(info) / 2f, r.bottom - infoSize * 1.2f, p);
        }
    }

    private static void pied(Canvas c, Paint p, RectF body, String duree, String prix, float labelSize, float h) {
        // Nothing is drawn when both fields are empty.
        if (duree.isEmpty() && prix.isEmpty()) return;
        // Single-line mode joins the duration and price at the bottom; callers reserve no footer
        // space in this case, so the text sits in the bottom strip of the body.
        if (prix.isEmpty() || h < 72f) {
            p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            p.setTextSize(labelSize);
            p.setColor(GRIS);
            String info = ajuster(p, offre(duree, prix), body.width() - 8f);
            c.drawText(info, body.centerX() - p.measureText(info) / 2f, body.bottom - labelSize * 0.7f, p);
            return;
        }
        p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        p.setTextSize(labelSize * 0.95f);
        p.setColor(GRIS);
        // Two-line mode puts the duration at 4.4 label heights above the bottom and the larger
        // price at 2, which fits inside the 4.6 reserved by souche and cadre.
        String duration = ajuster(p, duree, body.width() - 8f);
        c.drawText(duration, body.centerX() - p.measureText(duration) / 2f, body.bottom - labelSize * 4.4f, p);
        p.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        p.setTextSize(labelSize * 1.30f);
        p.setColor(NOIR);
        // The price is always followed by the currency suffix.
        String price = ajuster(p, prix + " F CFA", body.width() - 8f);
        c.drawText(price, body.centerX() - p.measureText(price) / 2f, body.bottom - labelSize * 2f, p);
    }

    private static String offre(String duree, String prix) {
        if (duree.isEmpty() && prix.isEmpty()) return "";
        if (duree.isEmpty()) return prix + " F CFA";
        if (prix.isEmpty()) return duree;
        // With both values set, for example "1h" and "500", this gives "1h  ·  500 F CFA".
        return duree + "  ·  " + prix + " F CFA";
    }

    /** Tronque le texte avec une ellipse pour qu'il tienne dans la largeur donnée. */
    private static String ajuster(Paint p, String t, float largeur) {
        // Removes characters one at a time until the text plus ellipsis fits, but always keeps at
        // least one character, so a very narrow width can still overflow.
        if (p.measureText(t) <= largeur) return t;
        while (t.length() > 1 && p.measureText(t + "…") > largeur) t = t.substring(0, t.length() - 1);
        return t + "…";
    }

    /**
     * Rend toutes les pages dans un seul PDF, puis l'écrit
     * (Android 10+, MediaStore — pas de permission d'écriture externe requise).
     * @return la planche (URI et nom du fichier PDF).
     */
    public static Planche generer(Context ctx, List<String> codes, String titre,
                                  String duree, String prix, String style, int parFeuille) throws IOException {
        // One page is started, drawn and finished at a time; PdfDocument needs each page finished
        // before the next startPage.
        PdfDocument doc = new PdfDocument();
        int pages = pages(codes.size(), parFeuille);

        for (int p = 0; p < pages; p++) {
            PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(LARGEUR, HAUTEUR, p + 1).create();
            PdfDocument.Page page = doc.startPage(pi);
            dessinerPage(page.getCanvas(), codes, p, titre, duree, prix, style, parFeuille);
            doc.finishPage(page);
        }

        // Runs of non-alphanumeric characters become single dashes and a millisecond timestamp is
        // added, so "Pass 1h!" gives "tickets-pass-1h--<millis>.pdf" and repeated runs do not
        // clash.
        String nomFichier = "tickets-" + titre.replaceAll("[^A-Za-z0-9]+", "-").toLowerCase()
                + "-" + System.currentTimeMillis() + ".pdf";

        // The document is closed only after writing, because writeTo needs the open document,
        // and is closed as well when writing fails.
        try {
            return ecrire(ctx, doc, nomFichier);
        } finally {
            doc.close();
        }
    }

    private static Planche ecrire(Context ctx, PdfDocument doc, String nomFichier) throws IOException {
        // On Android 10 and later the file goes to Downloads/Mikhmon through MediaStore; a null
        // URI or null stream drops to the app-folder path below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = ctx.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, nomFichier);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Mikhmon");
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (uri != null) {
                try (OutputStream os = resolver.openOutputStream(uri)) {
                    if (os != null) {
                        doc.writeTo(os);
                        // Returns the content URI from MediaStore, which can be shared directly.
                        return new Planche(uri,nomFichier);
                    }
                }
            }
        }
        // Repli (Android < 10 ou échec de MediaStore) : dossier de l'app (pas de permission externe requise).
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (dir == null) dir = ctx.getFilesDir();
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, nomFichier);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            doc.writeTo(fos);
        }
        // The fallback returns a content URI for the written file, served by Fichiers, since a
        // file-scheme URI may not leave the app.
        return new Planche(Fichiers.uri(ctx, file),nomFichier);
    }

    public static void partager(Context ctx, Planche planche) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, planche.uri);
        share.setType("application/pdf");
        // Gives the receiving app read access to the PDF URI for the share.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(Intent.createChooser(share, "Envoyer la planche de tickets"));
    }
}
