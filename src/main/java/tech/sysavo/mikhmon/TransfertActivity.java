/*
 * Lets one phone serve its saved router list, the "ajoutes" JSON array in the "mikhmon"
 * preferences, over a minimal HTTP server. Another phone fetches that address and appends the
 * routers it receives to its own list. partager starts the server at most once per screen and
 * shows its address. recevoir downloads and merges on a background thread, then returns to
 * MainActivity on the UI thread. The server socket stays open until onDestroy closes it, which
 * also ends the accept loop.
 */
package tech.sysavo.mikhmon;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transfert de la liste des routeurs d'un téléphone à l'autre sur le même réseau : l'un sert sa
 * liste en HTTP à l'adresse qu'il affiche, l'autre saisit cette adresse et ajoute les routeurs lus.
 */
public class TransfertActivity extends Activity {

    private LinearLayout contenu;
    /**
     * Null until the first share. Later taps reuse the open socket and only show the address
     * again.
     */
    private ServerSocket serveur;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ScrollView racine = new ScrollView(this);
        racine.setBackgroundColor(Ui.FOND);
        contenu = new LinearLayout(this);
        contenu.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 18);
        contenu.setPadding(p, Ui.dp(this, 20), p, Ui.dp(this, 30));
        racine.addView(contenu);
        setContentView(racine);

        TextView retour = Ui.texte(this, "‹ retour", 13, Ui.CYAN, true);
        retour.setOnClickListener(v -> finish());
        contenu.addView(retour);
        contenu.addView(Ui.texte(this, "Transférer les routeurs", 25, Ui.BLANC, true));

        contenu.addView(Ui.section(this, "Envoyer ma liste"));
        TextView lien = Ui.texte(this, "L'autre téléphone, sur le même réseau, saisira le lien affiché ici.",
                12, Ui.DOUX, false);
        contenu.addView(lien);
        TextView envoyer = Ui.bouton(this, "PARTAGER MA LISTE");
        // The label is passed in so that partager can replace its hint with the actual address.
        envoyer.setOnClickListener(v -> partager(lien));
        contenu.addView(envoyer);

        contenu.addView(Ui.section(this, "Recevoir une liste"));
        EditText adresse = new EditText(this);
        adresse.setHint("http://192.168.88.20:41234/");
        adresse.setSingleLine(true);
        adresse.setTextColor(Ui.BLANC);
        adresse.setHintTextColor(Ui.GRIS);
        contenu.addView(adresse);
        TextView recevoir = Ui.bouton(this, "RECEVOIR");
        recevoir.setOnClickListener(v -> recevoir(adresse.getText().toString().trim()));
        contenu.addView(recevoir);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the socket makes the blocked accept throw. The loop then sees isClosed and the
        // thread ends.
        try { if (serveur != null) serveur.close(); } catch (Exception ignore) { }
    }

    /**
     * Falls back to "[]" when nothing is saved, so both the server and the merge always get text
     * that parses as a JSON array.
     */
    private String liste() {
        return getSharedPreferences("mikhmon", MODE_PRIVATE).getString("ajoutes", "[]");
    }

    /** Sert la liste enregistrée à toute demande HTTP, jusqu'à la fermeture de l'écran. */
    private void partager(TextView lien) {
        try {
            if (serveur == null) {
                // Port 0 lets the system choose a free port. getLocalPort reads it back below to
                // build the link.
                serveur = new ServerSocket(0);
                Thread fil = new Thread(() -> {
                    while (!serveur.isClosed()) {
                        try (Socket s = serveur.accept()) {
                            // The request is read once, up to 4096 bytes, only to consume it.
                            // Method and path are never looked at, so every request gets the list.
                            s.getInputStream().read(new byte[4096]);
                            // The list is read again for each request, so a later change to the
                            // saved routers reaches later fetches.
                            byte[] corps = liste().getBytes(StandardCharsets.UTF_8);
                            OutputStream sortie = s.getOutputStream();
                            // Content-Length counts the UTF-8 bytes of the body, not its
                            // characters. The headers are ASCII, so ISO-8859-1 writes them byte
                            // for byte. The socket closes when the try block ends.
                            sortie.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n"
                                    + "Content-Length: " + corps.length + "\r\nConnection: close\r\n\r\n")
                                    .getBytes(StandardCharsets.ISO_8859_1));
                            sortie.write(corps);
                        } catch (Exception e) { /* connexion suivante */ }
                    }
                });
                // As a daemon, this thread does not keep the process alive once the app's other
                // threads are done.
                fil.setDaemon(true);
                fil.start();
            }
            lien.setText("http://" + Reseau.monAdresse() + ":" + serveur.getLocalPort() + "/");
            lien.setTextColor(Ui.VERT);
        } catch (Exception e) {
            Toast.makeText(this, "Partage impossible : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** Lit la liste servie par l'autre téléphone et ajoute ses routeurs à la liste enregistrée. */
    private void recevoir(String url) {
        if (url.isEmpty()) { Toast.makeText(this, "Saisis le lien de l'autre téléphone", Toast.LENGTH_SHORT).show(); return; }
        // The download runs off the main thread, because Android forbids network calls on the UI
        // thread.
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                // Both timeouts are 8 s, so an unreachable address ends in the error toast instead
                // of waiting forever.
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] bloc = new byte[8192];
                    int n;
                    while ((n = in.read(bloc)) > 0) b.write(bloc, 0, n);
                } finally {
                    c.disconnect();
                }
                // The body must be a JSON array. An object or an HTML page throws here and goes to
                // the error toast, and the saved list is left unchanged.
                JSONArray recus = new JSONArray(b.toString("UTF-8"));
                SharedPreferences prefs = getSharedPreferences("mikhmon", MODE_PRIVATE);
                JSONArray tab = new JSONArray(liste());
                int n = 0;
                for (int i = 0; i < recus.length(); i++) {
                    JSONObject r = recus.optJSONObject(i);
                    // Entries are kept only when they are objects with a non-empty "hote". n
                    // counts only the kept entries. A router already in the list is appended
                    // again.
                    if (r != null && !r.optString("hote").isEmpty()) { tab.put(r); n++; }
                }
                // commit writes synchronously on this background thread, so the list is stored
                // before MainActivity is opened.
                prefs.edit().putString("ajoutes", tab.toString()).commit();
                final int total = n;
                runOnUiThread(() -> {
                    Toast.makeText(this, total + " routeur(s) reçu(s)", Toast.LENGTH_LONG).show();
                    // FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity and removes the
                    // activities above it, this screen included.
                    startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Réception impossible : " + e.getMessage(),
                        Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
