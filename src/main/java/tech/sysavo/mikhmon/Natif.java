/*
 * Declares the Java entry points into the native library, which is loaded once when the class is
 * first used. Each call takes the router host and port, and all but ping take credentials; ping
 * returns a long and the others return strings. MikhmonApi reads the commande result as JSON: an
 * array of rows, or an object carrying an "erreur" message.
 */
package tech.sysavo.mikhmon;

/**
 * Pont JNI vers la bibliothèque native {@code mikhmon_core}.
 */
public final class Natif {

    private Natif() {
    }

    static {
        // If the library cannot be loaded, class initialization fails and no native method here
        // can be called.
        System.loadLibrary("mikhmon_core");
    }

    /** Envoie une commande « API menu » au routeur et renvoie la réponse brute (JSON). */
    public static native String commande(String hote, int port, String utilisateur, String motDePasse,
                                         String commande, String[] mots);

    public static native String comptes(String hote, int port, String utilisateur, String motDePasse);

    public static native String infos(String hote, int port, String utilisateur, String motDePasse);

    public static native long ping(String hote, int port);

    public static native String profils(String hote, int port, String utilisateur, String motDePasse);

    public static native String supprimerCompte(String hote, int port, String utilisateur, String motDePasse,
                                                String compte);

    public static native String tickets(String hote, int port, String utilisateur, String motDePasse,
                                        String profil, int quantite, String session, String prefixe,
                                        int longueurCode, int alphabetCode, String commentaire);
}
