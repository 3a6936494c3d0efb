/*
 * Keeps crash diagnostics in the app's private files directory. A default uncaught-exception
 * handler writes the time, thread name and stack trace of a crash to one file, overwriting any
 * earlier report. A second file holds only the last step passed to etape. dernier and
 * derniereEtape read these files back, returning null when a file is absent, empty or unreadable,
 * and effacer deletes the crash report. installer must run before a crash for anything to be
 * recorded.
 */
package tech.sysavo.mikhmon;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Garde la dernière erreur fatale dans un fichier.
 */
public final class JournalErreur {

    private static final String FICHIER = "dernier-plantage.txt";

    private JournalErreur() {}

    /**
     * Installe le gestionnaire d'erreurs non rattrapées.
     *
     * Enchaîne avec le gestionnaire existant après avoir écrit la pile.
     */
    public static void installer(Context c) {
        // The previous handler is captured first so that it still receives the exception after the
        // report is written.
        Thread.UncaughtExceptionHandler precedent = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                pw.println(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE).format(new Date()));
                pw.println("fil : " + t.getName());
                e.printStackTrace(pw);
                pw.flush();
                // écriture synchrone : le processus s'arrête juste après
                try (FileOutputStream fos = new FileOutputStream(new File(c.getFilesDir(), FICHIER))) {
                    // getBytes uses the platform default charset, and dernier decodes with that
                    // same default.
                    fos.write(sw.toString().getBytes());
                }
            } catch (Exception ignore) {
                // si on ne sait même plus écrire, il n'y a rien de plus à faire
            }
            // This call sits outside the try, so the chain continues even when writing the report
            // fails.
            if (precedent != null) precedent.uncaughtException(t, e);
        });
    }

    /** Le récit de la dernière chute, ou null s'il n'y en a pas. */
    public static String dernier(Context c) {
        File f = new File(c.getFilesDir(), FICHIER);
        if (!f.exists()) return null;
        try {
            // The buffer is sized to the whole file, and an empty file gives null rather than an
            // empty string.
            byte[] b = new byte[(int) f.length()];
            try (FileInputStream fis = new FileInputStream(f)) {
                if (fis.read(b) <= 0) return null;
            }
            return new String(b);
        } catch (Exception e) {
            return null;
        }
    }

    public static void effacer(Context c) {
        File f = new File(c.getFilesDir(), FICHIER);
        if (f.exists()) f.delete();
    }

    private static final String ETAPE = "etape.txt";

    /**
     * Note la dernière étape atteinte, avec l'heure.
     */
    public static void etape(Context c, String quoi) {
        // Each call overwrites the file, so only the latest step survives, followed by its time,
        // for example "connexion · 14:03:12".
        try (FileOutputStream fos = new FileOutputStream(new File(c.getFilesDir(), ETAPE))) {
            fos.write((quoi + " \u00b7 " + new SimpleDateFormat("HH:mm:ss", Locale.FRANCE).format(new Date())).getBytes());
        } catch (Exception ignore) {}
    }

    /** La dernière étape notée, ou null s'il n'y en a pas. */
    public static String derniereEtape(Context c) {
        File f = new File(c.getFilesDir(), ETAPE);
        if (!f.exists()) return null;
        try {
            byte[] b = new byte[(int) f.length()];
            try (FileInputStream fis = new FileInputStream(f)) { if (fis.read(b) <= 0) return null; }
            return new String(b);
        } catch (Exception e) { return null; }
    }
}
