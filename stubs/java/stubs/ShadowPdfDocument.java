/*
 * Stand-in for android.graphics.pdf.PdfDocument, the platform's PDF renderer, which Robolectric
 * (the app's host here) neither shadows nor backs with a PDF engine. Registered for every test and
 * for Lanceur through shadows= in src/test/resources/robolectric.properties. A page draws on a
 * canvas of its size; writeTo writes a plain PDF 1.4, one page per finished page, holding the texts
 * drawn on each page's canvas (kept by Robolectric's legacy canvas) at their places, in Helvetica.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<PdfDocument.Page> pages = new ArrayList<>();

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(page);
    }

    /** Objects: 1 catalog, 2 page tree, 3 font, then for page i its page 4 + 2i and contents 5 + 2i. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        List<String> objets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(4 + 2 * i).append(" 0 R ");
        objets.add("<< /Type /Catalog /Pages 2 0 R >>");
        objets.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objets.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages.size(); i++) {
            PdfDocument.Page page = pages.get(i);
            int hauteur = page.getInfo().getPageHeight();
            objets.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.getInfo().getPageWidth() + " " + hauteur
                    + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            ShadowLegacyCanvas canvas = Shadow.extract(page.getCanvas());
            StringBuilder flux = new StringBuilder();
            for (int t = 0; t < canvas.getTextHistoryCount(); t++) {
                ShadowCanvas.TextHistoryEvent e = canvas.getDrawnTextEvent(t);
                flux.append(String.format(Locale.ROOT, "BT /F1 %.2f Tf 1 0 0 1 %.2f %.2f Tm (%s) Tj ET\n",
                        e.paint.getTextSize(), e.x, hauteur - e.y, echapper(e.text)));
            }
            objets.add("<< /Length " + flux.length() + " >>\nstream\n" + flux + "endstream");
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        ecrire(pdf, "%PDF-1.4\n");
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < objets.size(); i++) {
            positions.add(pdf.size());
            ecrire(pdf, (i + 1) + " 0 obj\n" + objets.get(i) + "\nendobj\n");
        }
        int xref = pdf.size();
        ecrire(pdf, "xref\n0 " + (objets.size() + 1) + "\n0000000000 65535 f \n");
        for (int p : positions) ecrire(pdf, String.format(Locale.ROOT, "%010d 00000 n \n", p));
        ecrire(pdf, "trailer\n<< /Size " + (objets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF");
        pdf.writeTo(out);
    }

    @Implementation
    protected void close() {
        pages.clear();
    }

    /** A PDF string: backslash and parentheses escaped, characters beyond Latin-1 as "?". */
    private static String echapper(String texte) {
        StringBuilder sb = new StringBuilder();
        for (char c : texte.toCharArray()) {
            if (c == '\\' || c == '(' || c == ')') sb.append('\\');
            sb.append(c > 0xFF ? '?' : c);
        }
        return sb.toString();
    }

    private static void ecrire(ByteArrayOutputStream pdf, String texte) {
        pdf.writeBytes(texte.getBytes(StandardCharsets.ISO_8859_1));
    }
}
