/*
 * Calls MikhmonApi and the Natif functions against one Python router process shared by the whole
 * class. The process is started with password "secret" and killed after the last test. Accounts
 * made by one test stay on the router for the others, so the checks select accounts by name or
 * comment. Natif returns JSON text, which is parsed here with org.json.
 */
package tech.sysavo.mikhmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The native core against the stand-in router. */
public class NatifTest {
    private static Routeur routeur;
    private static MikhmonApi api;

    @BeforeClass
    public static void demarrer() throws Exception {
        // Started once for all tests.
        routeur = new Routeur("secret");
        api = new MikhmonApi("127.0.0.1", routeur.port, "admin", "secret");
    }

    @AfterClass
    public static void arreter() {
        routeur.close();
    }

    @Test
    public void ajouteFiltreModifieEtSupprimeUnCompte() throws Exception {
        Map<String, String> champs = new LinkedHashMap<>();
        // A non-ASCII name and a comment holding a quote and a backslash check that both survive
        // the round trip unchanged.
        champs.put("name", "élève");
        champs.put("password", "x");
        champs.put("comment", "a\"b\\c");
        api.ajouter("/ip/hotspot/user", champs);
        String id = api.id("/ip/hotspot/user/print", "name", "élève");
        assertTrue(id.startsWith("*"));
        // The proplist limits the reply to name and comment, which is why the object must have
        // exactly 2 keys.
        JSONObject o = api.print("/ip/hotspot/user/print", "?name=élève", "=.proplist=name,comment")
                .getJSONObject(0);
        assertEquals("a\"b\\c", o.getString("comment"));
        assertEquals(2, o.length());
        // Only the password is sent. The print by .id then checks the new value.
        api.modifier("/ip/hotspot/user", id, Map.of("password", "y"));
        assertEquals("y", api.print("/ip/hotspot/user/print", "?.id=" + id).getJSONObject(0).getString("password"));
        try {
            // A second add with the same name must fail, and the router's message must contain
            // "already".
            api.ajouter("/ip/hotspot/user", champs);
            fail("doublon accepté");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("already"));
        }
        // Parsing as a JSONArray fails if the reply is an error object instead of the expected
        // array.
        new JSONArray(Natif.supprimerCompte("127.0.0.1", routeur.port, "admin", "secret", "élève"));
        assertEquals(0, api.print("/ip/hotspot/user/print", "?name=élève").length());
    }

    @Test
    public void refuseUnMauvaisMotDePasse() throws Exception {
        // A wrong password comes back as an object with an "erreur" field instead of an exception.
        String r = Natif.comptes("127.0.0.1", routeur.port, "admin", "faux");
        assertTrue(r, new JSONObject(r).getString("erreur").contains("invalid"));
    }

    @Test
    public void pingMesureOuEchoue() throws Exception {
        assertTrue(Natif.ping("127.0.0.1", routeur.port) >= 0);
        int ferme;
        // Binding port 0 and closing the socket gives a port on which nothing listens, so ping
        // must return a negative value there.
        try (ServerSocket s = new ServerSocket(0)) { ferme = s.getLocalPort(); }
        assertTrue(Natif.ping("127.0.0.1", ferme) < 0);
    }

    @Test
    public void lisLesInfosEtLesProfils() throws Exception {
        assertEquals("7.14 (stable)",
                new JSONArray(Natif.infos("127.0.0.1", routeur.port, "admin", "secret")).getJSONObject(0).getString("version"));
        assertEquals("default",
                new JSONArray(Natif.profils("127.0.0.1", routeur.port, "admin", "secret")).getJSONObject(0).getString("name"));
    }

    @Test
    public void genereDesTickets() throws Exception {
        // Asks for 3 tickets on profile "default" with limit 1h, prefix "wifi-", 6 digits and
        // comment "vc-lot". The comment is how the print below finds exactly these accounts.
        JSONObject r = new JSONObject(Natif.tickets("127.0.0.1", routeur.port, "admin", "secret",
                "default", 3, "1h", "wifi-", 6, 0, "vc-lot"));
        JSONArray crees = r.getJSONArray("crees");
        assertEquals(3, crees.length());
        assertEquals(0, r.getJSONArray("echecs").length());
        JSONArray comptes = api.print("/ip/hotspot/user/print", "?comment=vc-lot");
        assertEquals(3, comptes.length());
        JSONObject c = comptes.getJSONObject(0);
        // Each name is the prefix plus 6 digits, and its password equals its name.
        assertTrue(c.getString("name").matches("wifi-[0-9]{6}"));
        assertEquals(c.getString("name"), c.getString("password"));
        assertEquals("1h", c.getString("limit-uptime"));
    }
}
