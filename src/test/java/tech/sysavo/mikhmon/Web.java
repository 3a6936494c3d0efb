/*
 * Runs a Python HTTPS stub as a child process and wires this JVM to it. The constructor picks a
 * port, launches the script and reads a certificate path from its first output line. It then
 * installs a trust store holding that certificate as the default HTTPS socket factory and
 * publishes the base URLs as system properties. close only destroys the process; the SSL default
 * and properties stay set.
 */
package tech.sysavo.mikhmon;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts stubs/web.py on a free local port, trusts its certificate and points the app's settings
 * (mikhmon.maj, mikhmon.annonces, mikhmon.abonnement) at it; call before the app's classes load.
 */
final class Web implements AutoCloseable {
    private final Process p;

    Web() throws Exception {
        int port;
        // Port 0 lets the system choose a free port; the socket is closed right away so the script
        // can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        p = new ProcessBuilder("python3", "stubs/web.py", "" + port).redirectErrorStream(true).start();
        // Blocks until the script prints its first line; stderr is merged into stdout, so that
        // first line must carry the certificate path.
        String ligne = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        // 11 is the length of "certificat ", so the path is whatever follows that marker, e.g.
        // "certificat cert.pem" gives "cert.pem".
        try (InputStream in = new FileInputStream(ligne.substring(ligne.indexOf("certificat ") + 11))) {
            ks.setCertificateEntry("web", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        // Every HttpsURLConnection opened afterwards in this JVM uses this context, whose trust
        // store holds only the stub's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        String base = "https://127.0.0.1:" + port;
        System.setProperty("mikhmon.maj", base + "/latest.json");
        System.setProperty("mikhmon.annonces", base + "/annonces.json");
        System.setProperty("mikhmon.abonnement", base + "/abo");
    }

    @Override
    public void close() {
        p.destroy();
    }
}
