/*
 * Runs AbonnementActivity under Robolectric against an HTTP service that this class starts on
 * loopback. The class sets the "mikhmon.abonnement" property to that service's /abo address. The
 * first test makes the service fail and checks that the stored access survives and that RÉESSAYER
 * later reaches the apply button. The second test applies the subscription to the Python router
 * and reads the files, certificates and OpenVPN client back through MikhmonApi.
 */
package tech.sysavo.mikhmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * APPLIQUER on the stand-in router, and the stored access resumed while the service is down. The
 * subscription service here is this test's own: it answers paid, with an access record whose files
 * (made by openssl) it serves too.
 */
@RunWith(RobolectricTestRunner.class)
public class AbonnementActivityTest {

    /**
     * One server for the whole class: started in demarrer and stopped in arreter.
     */
    private static HttpServer service;
    /** While true the service answers as a proxy does when it is down: 503 and an HTML page. */
    private static volatile boolean enPanne;

    @BeforeClass
    public static void demarrer() throws Exception {
        // This temporary folder holds the generated keys and certificates, which the service
        // serves under /f/.
        Path dossier = Files.createTempDirectory("abonnement");
        // Generates two self-signed EC P-256 certificates, a CA and a client, whose common names
        // the second test checks. waitFor ensures each file exists before the service can serve
        // it.
        for (String[] c : new String[][] {{"ca", "SysaVo CA"}, {"client", "client-42"}}) {
            new ProcessBuilder("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1",
                    "-nodes", "-days", "2", "-subj", "/CN=" + c[1], "-keyout", c[0] + ".key", "-out", c[0] + ".crt")
                    .directory(dossier.toFile()).start().waitFor();
        }
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + service.getAddress().getPort();
        // The record answers "pret" and points its file URLs back at this same service, so the
        // activity downloads the certificates through the handler below.
        JSONObject fiche = new JSONObject().put("statut", "pret").put("hote", "vpn.test").put("port_ovpn", 1195)
                .put("cn", "client-42").put("ports", new JSONObject().put("winbox", 1).put("web", 2).put("api", 3))
                .put("fichiers", new JSONObject().put("ca", base + "/f/ca.crt")
                        .put("cert", base + "/f/client.crt").put("cle", base + "/f/client.key"));
        // A path starting with /f/ serves the file named by the rest of the path, for example
        // /f/client.key → dossier/client.key. Every other path, /abo included, gets the record.
        // While enPanne is true, every path gets 503 and HTML instead.
        service.createContext("/", x -> {
            String chemin = x.getRequestURI().getPath();
            byte[] b = enPanne ? "<html>Service Unavailable</html>".getBytes("UTF-8")
                    : chemin.startsWith("/f/") ? Files.readAllBytes(dossier.resolve(chemin.substring(3)))
                    : fiche.toString().getBytes("UTF-8");
            x.sendResponseHeaders(enPanne ? 503 : 200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        service.start();
        // Set before any activity is built, so the first request already goes to this service.
        System.setProperty("mikhmon.abonnement", base + "/abo");
    }

    @AfterClass
    public static void arreter() {
        service.stop(0);
    }

    @Test
    public void unServiceEnPanneNEffacePasLAccesMemorise() throws Exception {
        android.content.SharedPreferences prefs =
                RuntimeEnvironment.getApplication().getSharedPreferences("mikhmon", Context.MODE_PRIVATE);
        // The key is "abo_" followed by the host, matching the "hote" extra given to the intent
        // below.
        prefs.edit().putString("abo_10.0.0.9", "MAGI-TEST|jeton").commit();
        Intent it = new Intent(RuntimeEnvironment.getApplication(), AbonnementActivity.class).putExtra("hote", "10.0.0.9");
        // The failure is switched on before the activity is built, so its first request already
        // gets the 503.
        enPanne = true;
        try {
            Activity a = Robolectric.buildActivity(AbonnementActivity.class, it).setup().get();
            View racine = a.getWindow().getDecorView();
            // Waits because the request runs off the main thread, and its result reaches the
            // screen through the main looper.
            assertTrue(Ecran.attendre(() -> Ecran.vue(racine, "RÉESSAYER") != null));
            // The stored access must still be there after the failed request.
            assertEquals("MAGI-TEST|jeton", prefs.getString("abo_10.0.0.9", ""));
            // The failure is switched off before the retry, so the second request gets the record.
            // The finally block switches it off again if an assertion throws, so the other test
            // never sees the failing service.
            enPanne = false;
            Ecran.vue(racine, "RÉESSAYER").performClick();
            assertTrue(Ecran.attendre(() -> Ecran.vue(racine, "APPLIQUER SUR CE ROUTEUR") != null));
        } finally {
            enPanne = false;
        }
    }

    @Test
    public void appliquerInstalleFichiersCertificatsEtInterfaceSurLeRouteur() throws Exception {
        // Empty password, matching the "motdepasse" extra. Closing the try block kills the router
        // process.
        try (Routeur routeur = new Routeur("")) {
            RuntimeEnvironment.getApplication().getSharedPreferences("mikhmon", Context.MODE_PRIVATE).edit()
                    .putString("abo_127.0.0.1", "MAGI-TEST|jeton").commit();
            Intent it = new Intent(RuntimeEnvironment.getApplication(), AbonnementActivity.class)
                    .putExtra("nom", "Bureau").putExtra("hote", "127.0.0.1").putExtra("port", routeur.port)
                    .putExtra("utilisateur", "admin").putExtra("motdepasse", "");
            Activity a = Robolectric.buildActivity(AbonnementActivity.class, it).setup().get();
            View racine = a.getWindow().getDecorView();
            assertTrue(Ecran.attendre(() -> Ecran.vue(racine, "APPLIQUER SUR CE ROUTEUR") != null));
            Ecran.vue(racine, "APPLIQUER SUR CE ROUTEUR").performClick();
            // Confirms the dialog that the apply button opens.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The screen reaches the wait for the handshake only after the apply steps have
            // finished.
            assertTrue(Ecran.attendre(() -> Ecran.textes(racine).contains("attente de la poignée de main")));
            assertTrue(Ecran.textes(racine).contains("certificat retenu : sysavo-client.crt_0"));

            MikhmonApi api = new MikhmonApi("127.0.0.1", routeur.port, "admin", "");
            // Each uploaded file must appear exactly once on the router.
            for (String f : new String[] {"sysavo-ca.crt", "sysavo-client.crt", "sysavo-client.key"})
                assertEquals(f, 1, api.print("/file/print", "?name=" + f).length());
            JSONArray certificats = api.print("/certificate/print", "?name=sysavo-client.crt_0");
            assertEquals("client-42", certificats.getJSONObject(0).getString("common-name"));
            // private-key "true" shows that the client key was imported together with its
            // certificate.
            assertEquals("true", certificats.getJSONObject(0).getString("private-key"));
            assertEquals("SysaVo CA", api.print("/certificate/print", "?name=sysavo-ca.crt_0")
                    .getJSONObject(0).getString("common-name"));
            // The OpenVPN client must be named sysavo-vpn and use the imported client certificate.
            JSONObject ovpn = api.print("/interface/ovpn-client/print").getJSONObject(0);
            assertEquals("sysavo-vpn", ovpn.getString("name"));
            assertEquals("sysavo-client.crt_0", ovpn.getString("certificate"));
        }
    }
}
