/*
 * Runs the Python router script for one test on a free local port and kills the process in close.
 * Tests use it in try-with-resources or close it in their teardown.
 */
package tech.sysavo.mikhmon;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/** Starts stubs/routeur.py (the stand-in router) on a free local port for a test. */
final class Routeur implements AutoCloseable {
    final int port;
    private final Process p;

    Routeur(String motDePasse) throws Exception {
        // Port 0 gives a free port, which is released at once so the script can bind it.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        p = new ProcessBuilder("python3", "stubs/routeur.py", "" + port, "admin", motDePasse)
                .redirectErrorStream(true).start();
        // Blocks until the script writes its first line, so the constructor returns only after the
        // script has started.
        new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
    }

    @Override
    public void close() {
        p.destroy();
    }
}
