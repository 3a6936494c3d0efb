package tech.sysavo.mikhmon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Façade qui parle un « menu API » de routeur (chemins de type {@code /quelque/chose/add}) et lit
 * les réponses au format JSON renvoyées par le cœur natif {@link Natif}.
 */
public final class MikhmonApi {

    private final String hote;
    private final int port;
    private final String utilisateur;
    private final String motdepasse;

    public MikhmonApi(String hote, int port, String utilisateur, String motdepasse) {
        this.hote = hote;
        this.port = port;
        this.utilisateur = utilisateur;
        this.motdepasse = motdepasse;
    }

    /**
     * Envoie une commande API. Les {@code mots} sont déjà mis en forme RouterOS
     * ({@code =nom=valeur} ou {@code ?nom=valeur}, un par entrée).
     */
    public JSONArray commande(String chemin, String... mots) throws Exception {
        String json = Natif.commande(hote, port, utilisateur, motdepasse, chemin, mots);
        if (json == null || json.trim().isEmpty()) return new JSONArray();
        if (json.trim().startsWith("{")) {
            throw new Exception(new JSONObject(json).optString("erreur", "refus du routeur"));
        }
        return new JSONArray(json);
    }

    /** {@code /.../print} — {@code filtres} : filtres RouterOS complets (ex. {@code ?name=x}). */
    public JSONArray print(String chemin, String... filtres) throws Exception {
        return commande(chemin, filtres);
    }

    /** Cherche l'identifiant {@code .id} d'une ligne identifiée par {@code propriete = valeur}. */
    public String id(String chemin, String propriete, String valeur) throws Exception {
        for (JSONObject o : lignes(commande(chemin, "?" + propriete + "=" + valeur))) {
            if (valeur.equals(o.optString(propriete))) return o.optString(".id");
        }
        return null;
    }

    /** {@code /.../add} avec les paires données ; les valeurs nulles sont ignorées. */
    public void ajouter(String chemin, Map<String, String> champs) throws Exception {
        commande(chemin + "/add", mots(champs));
    }

    /** {@code /.../set} sur l'élément d'identifiant {@code id}. */
    public void modifier(String chemin, String id, Map<String, String> champs) throws Exception {
        Map<String, String> all = new LinkedHashMap<>();
        all.put(".id", id);
        all.putAll(champs);
        commande(chemin + "/set", mots(all));
    }

    /** {@code /.../remove} sur l'identifiant {@code id}. */
    public void supprimer(String chemin, String id) throws Exception {
        commande(chemin + "/remove", "=.id=" + id);
    }

    /** Supprime tous les éléments du menu dont la propriété correspond. Retourne le nombre supprimé. */
    public int supprimerOu(String chemin, String propriete, String valeur) throws Exception {
        int n = 0;
        for (JSONObject o : lignes(commande(chemin))) {
            if (valeur.equals(o.optString(propriete))) {
                supprimer(chemin, o.optString(".id"));
                n++;
            }
        }
        return n;
    }

    private String[] mots(Map<String, String> kv) {
        String[] out = new String[kv.size()];
        int i = 0;
        for (Map.Entry<String, String> e : kv.entrySet()) {
            if (e.getValue() == null) continue;
            out[i++] = "=" + e.getKey() + "=" + e.getValue();
        }
        if (i == out.length) return out;
        String[] trimmed = new String[i];
        System.arraycopy(out, 0, trimmed, 0, i);
        return trimmed;
    }

    /** Convertit un tableau JSON en liste d'objets (les entrées qui ne sont pas des objets sont ignorées). */
    public static List<JSONObject> lignes(JSONArray arr) {
        List<JSONObject> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- Format de commentaire
    //
    //   :put (",<champ 1>,<prix>,<validite>,<vente>,...");
    //
    // Les champs de rang 2 à 4 sont le prix, la validité et le prix de vente ; les autres sont
    // conservés tels quels.

    /**
     * Prix, validité et prix de vente lus dans un commentaire, dans cet ordre.
     * Vide si le champ absent.
     */
    public static String[] lireOffre(String comment) {
        int p = comment.indexOf(":put (\",");
        String prix = "";
        String validite = "";
        String vente = "";
        if (p >= 0) {
            int debut = comment.indexOf('(', p);
            int fin = comment.indexOf(')', debut);
            if (fin > debut) {
                String corps = comment.substring(debut + 1, fin).replace("\"", "");
                String[] morceaux = corps.split(",", -1);
                prix = morceaux.length > 2 ? morceaux[2].trim() : "";
                validite = morceaux.length > 3 ? morceaux[3].trim() : "";
                vente = morceaux.length > 4 ? morceaux[4].trim() : "";
            }
        }
        return new String[]{prix, validite, vente};
    }

    /**
     * Reconstruit le commentaire en remplaçant les trois champs d'offre et en conservant le champ
     * de rang 1 et ceux au-delà du rang 4. Si le commentaire ne contenait pas de balise, en produit une.
     */
    public static String ecrireOffre(String comment, String prix, String validite, String vente) {
        int p = comment.indexOf(":put (\",");
        if (p < 0) {
            return ":put (\",0," + prix + "," + validite + "," + vente + ",,\");";
        }
        int debut = comment.indexOf('(', p);
        int fin = comment.indexOf(')', debut);
        if (fin < 0) return comment;
        // le guillemet fermant est retiré ici, puis réécrit à la fin
        String corps = comment.substring(debut + 1, fin).replaceFirst("\"$", "");
        String[] morceaux = corps.split(",", -1);
        // le rang 1 est conservé (0 s'il est vide)
        String vendus = morceaux.length > 1 && !morceaux[1].trim().isEmpty() ? morceaux[1].trim() : "0";
        // le rang 0 est le guillemet ouvrant, réécrit en tête
        StringBuilder neuf = new StringBuilder("\",").append(vendus).append(",")
                .append(prix).append(",").append(validite).append(",").append(vente);
        for (int i = 5; i < morceaux.length; i++) neuf.append(",").append(morceaux[i]);
        neuf.append("\"");
        return comment.substring(0, debut) + "(" + neuf + ")" + comment.substring(fin + 1);
    }

    /** Renvoie {@code secours} tel quel ; {@code id} n'est pas utilisé. */
    public String idParId(String id, String secours) {
        return secours;
    }
}
