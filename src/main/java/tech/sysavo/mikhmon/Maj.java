package tech.sysavo.mikhmon;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Vérifie l'existence d'une nouvelle version et la télécharge pour installation.
 *
 * Un manifeste JSON décrit la dernière version publiée, son canal et l'adresse de téléchargement
 * de l'APK. On l'interroge, on compare au code installé, puis on télécharge l'.apk seulement sur
 * demande et on propose l'installeur.
 */
public final class Maj {

    /** Nom du fichier .apk écrit sur l'appareil. */
    public static final String NOM_FICHIER = "Mikhmon Ultimate Unlimited (MUU) - By Alex Durand.apk";
    /** Adresse du manifeste ; la propriété système mikhmon.maj la remplace (essais sur cette machine). */
    public static final String MANIFESTE =
            System.getProperty("mikhmon.maj", "https://updates.example/downloads/mikhmon/latest.json");

    public static final class Info {
        public int code;
        public String nom = "";
        public String canal = "";
        public String url = "";
        public String notes = "";
        public String date = "";

        /** Vrai si le canal est public (long terme ou public ouvert). */
        public boolean estPublique() {
            return "longTerm".equalsIgnoreCase(canal) || "openPublic".equalsIgnoreCase(canal);
        }

        public String resume() {
            StringBuilder s = new StringBuilder("version ").append(nom).append(" (").append(code).append(")");
            if (!canal.isEmpty()) s.append("  ·  ").append("longTerm".equalsIgnoreCase(canal) ? "long terme" : canal);
            if (!date.isEmpty()) s.append("\n").append(date);
            if (!notes.isEmpty()) s.append("\n\n").append(notes);
            return s.toString();
        }
    }

    /** Vrai pour la variante distribuée par Google Play (ressource canal_play). */
    public static boolean viaMagasin(Context c) {
        return c.getResources().getBoolean(R.bool.canal_play);
    }

    /** Version actuellement installée. */
    public static String versionInstallee(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return pi.versionName + " (" + pi.versionCode + ")";
        } catch (Exception e) {
            return "inconnue";
        }
    }

    /** Code de version installé (comparable au versionCode du manifeste). */
    public static int codeInstalle(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Interroge le manifeste. Retourne null si pas de réseau / manifeste invalide. */
    public static Info verifier() {
        HttpURLConnection cx = null;
        try {
            cx = (HttpURLConnection) new URL(MANIFESTE).openConnection();
            cx.setConnectTimeout(6000);
            cx.setReadTimeout(6000);
            // Demande une réponse non mise en cache.
            cx.setRequestProperty("Cache-Control", "no-cache");
            if (cx.getResponseCode() != 200) return null;
            // Octets d'abord, décodés ensuite : un caractère UTF-8 peut être coupé entre deux lectures.
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (InputStream in = cx.getInputStream()) {
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) b.write(chunk, 0, n);
            }
            JSONObject o = new JSONObject(b.toString("UTF-8"));
            Info i = new Info();
            i.code = o.optInt("versionCode", 0);
            i.nom = o.optString("versionName", "");
            i.canal = o.optString("canal", "");
            i.url = o.optString("url", "");
            i.notes = o.optString("notes", "");
            i.date = o.optString("date", "");
            return i;
        } catch (Exception e) {
            return null;
        } finally {
            if (cx != null) cx.disconnect();
        }
    }

    /** Ouvre la fiche de l'application sur Google Play (application du magasin, sinon site web). */
    public static void ouvrirMagasin(Context c) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + c.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (Exception e) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + c.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(i);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Télécharge l'APK puis ouvre l'installeur système.
     * Doit être appelé HORS du thread UI.
     *
     * @return nom du fichier écrit, ou "play" si la fiche Google Play a été ouverte à la place.
     */
    public static String telecharger(Context c, Info info) throws Exception {
        if (viaMagasin(c)) {
            // Play distribue : pas d’.apk direct — installation via le Play Store.
            ouvrirMagasin(c);
            return "play";
        }
        if (info.url == null || info.url.isEmpty()) {
            throw new Exception("adresse de téléchargement absente du manifeste");
        }

        // L'APK est écrit sur l'appareil, puis l'installeur est ouvert une fois l'écriture terminée.
        URL adresse = new URL(info.url);
        if (!"https".equalsIgnoreCase(adresse.getProtocol())) {
            throw new Exception("adresse de téléchargement invalide (https requis)");
        }
        HttpURLConnection cx = (HttpURLConnection) adresse.openConnection();
        cx.setConnectTimeout(15000);
        cx.setReadTimeout(30000);
        cx.setInstanceFollowRedirects(true);
        Uri uri;
        try {
            if (cx.getResponseCode() != 200) {
                throw new Exception("serveur " + cx.getResponseCode());
            }
            uri = ecrireApk(c, cx.getInputStream(), NOM_FICHIER);
        } finally {
            cx.disconnect();
        }

        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(install);
        return NOM_FICHIER;
    }

    /** Copie le flux dans Téléchargements (MediaStore sur Android 10+). */
    private static Uri ecrireApk(Context c, InputStream in, String nom) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver cr = c.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, nom);
            cv.put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive");
            cv.put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/Mikhmon");
            Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (uri != null) {
                try (OutputStream out = cr.openOutputStream(uri)) {
                    if (out != null) {
                        copier(in, out);
                        return uri;
                    }
                }
            }
        }
        // Repli : dossier des téléchargements propre à l'app, ou à défaut le cache.
        File dir = c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) dir = c.getCacheDir();
        if (!dir.exists()) dir.mkdirs();
        File f = new File(dir, nom);
        try (FileOutputStream out = new FileOutputStream(f)) {
            copier(in, out);
        }
        return Fichiers.uri(c, f);   // un URI file:// ne peut pas sortir de l'app
    }

    private static void copier(InputStream in, OutputStream out) throws Exception {
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) out.write(chunk, 0, n);
        out.flush();
        in.close();
    }

    /**
     * Télécharge l'APK en arrière-plan puis ouvre l'installeur système, une fois le fichier complet.
     * Sur la variante Google Play, ouvre la fiche du magasin à la place.
     */
    public static void telechargerEtInstaller(Activity a, Info info) {
        if (viaMagasin(a)) {
            Toast.makeText(a, "Mise à jour disponible sur Google Play", Toast.LENGTH_SHORT).show();
            ouvrirMagasin(a);
            return;
        }
        Toast.makeText(a, "Téléchargement de la version " + info.nom + "…", Toast.LENGTH_LONG).show();
        new Thread(() -> {
            try {
                telecharger(a, info);
                a.runOnUiThread(() -> Toast.makeText(a,
                        "APK prêt — confirme l'installation dans la fenêtre qui s'ouvre.", Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                a.runOnUiThread(() -> Toast.makeText(a,
                        "Téléchargement impossible : " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
