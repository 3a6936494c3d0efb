/*
 * Serves a file that the app wrote in its own folders (the fallback used below Android 10) under a
 * content URI, which a share target or the package installer reads with the permission granted by
 * the intent. Files outside the app's folders are refused.
 */
package tech.sysavo.mikhmon;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Partage des fichiers écrits dans les dossiers de l'app, en lecture seule.
 */
public class Fichiers extends ContentProvider {

    /** Adresse content:// du fichier {@code f}. */
    public static Uri uri(Context c, File f) {
        return new Uri.Builder().scheme("content").authority(c.getPackageName() + ".fichiers")
                .path(f.getAbsolutePath()).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = new File(uri.getPath());
        try {
            String chemin = f.getCanonicalPath();
            Context c = getContext();
            for (File dossier : new File[]{c.getExternalFilesDir(null), c.getFilesDir(), c.getCacheDir()}) {
                if (dossier != null && chemin.startsWith(dossier.getCanonicalPath() + File.separator))
                    return ParcelFileDescriptor.open(new File(chemin), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        } catch (IOException e) { /* chemin illisible : refusé ci-dessous */ }
        throw new FileNotFoundException("hors des dossiers de l'app : " + uri.getPath());
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
