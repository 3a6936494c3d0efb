/*
 * Lists the device's IPv4 addresses and checks whether a given address is on a local network of
 * the device. adresses walks every active, non-loopback interface. estIp and privee validate and
 * classify dotted-quad strings, and surMonReseau compares a target's leading octets with each
 * local address.
 */
package tech.sysavo.mikhmon;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Détection du réseau local : adresses IPv4 de l'appareil, validation d'adresses
 * et vérification qu'une adresse appartient au même réseau que l'appareil.
 */
public final class Reseau {

    private Reseau() {}

    /** Toutes les adresses IPv4 locales utilisables, agrégées sur toutes les interfaces. */
    public static List<String> adresses() {
        List<String> resultat = new ArrayList<>();
        try {
            for (NetworkInterface netif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down or loopback are skipped.
                if (netif == null || !netif.isUp() || netif.isLoopback()) continue;
                for (InetAddress adresse : Collections.list(netif.getInetAddresses())) {
                    if (!(adresse instanceof Inet4Address)) continue;
                    if (adresse.isLoopbackAddress()) continue; // 127.0.0.0/8
                    String ip = adresse.getHostAddress();
                    if (ip != null && !ip.startsWith("127.") && estIp(ip))
                        resultat.add(ip);
                }
            }
        } catch (Exception ignored) { }
        return resultat;
    }

    public static boolean estIp(String ip) {
        if (ip == null) return false;
        ip = ip.trim();
        if (!ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return false;
        for (String octet : ip.split("\\."))
            if (Integer.parseInt(octet) > 255) return false;
        return true;
    }

    public static boolean privee(String ip) {
        if (!estIp(ip)) return false;
        // Covers 10/8, 192.168/16 and, below, 172.16–172.31.
        if (ip.startsWith("10.") || ip.startsWith("192.168.")) return true;
        if (ip.startsWith("172.")) {
            try {
                int second = Integer.parseInt(ip.split("\\.")[1]);
                return second >= 16 && second <= 31;
            } catch (Exception ignored) { }
        }
        return false;
    }

    /**
     * Vérifie que l'adresse fournie appartient au même segment /24 que l'une des adresses
     * locales actuelles de l'appareil.
     */
    public static boolean surMonReseau(String ipCible) {
        if (ipCible == null || !estIp(ipCible)) return false;
        String[] cible = ipCible.trim().split("\\.");
        if (cible.length != 4) return false;
        for (String localeIP : adresses()) {
            String[] locale = localeIP.split("\\.");
            if (locale.length != 4) continue;
            // Octets are compared as text, so "010" and "10" do not match.
            if (locale[0].equals(cible[0]) && locale[1].equals(cible[1]) && locale[2].equals(cible[2]))
                return true;
            // Tolère un même /16 lorsque les deux adresses sont privées.
            if (locale[0].equals(cible[0]) && locale[1].equals(cible[1])
                    && privee(ipCible.trim()) && privee(localeIP)) return true;
        }
        return false;
    }

    public static String monAdresse() {
        List<String> adresses = adresses();
        // Returns the first address found in interface order, or a placeholder text when none is
        // found.
        return adresses.isEmpty() ? "aucune adresse détectée" : adresses.get(0);
    }
}
