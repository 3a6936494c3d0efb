#!/usr/bin/env python3
"""Stand-in for the web servers the app calls: update manifest and download, announcements, and
the subscription (VPN access) service, which always answers unpaid.

Usage: python3 stubs/web.py PORT [DIR]   (DIR defaults to stubs/web)

It serves HTTPS on 127.0.0.1:PORT with a self-signed certificate made by openssl at start (the
app downloads updates over https only); its first output line gives the base address and the
certificate's PEM file, which a client must trust. GET /FILE sends DIR/FILE, with "{base}" in
.json files replaced by the base address. Under /abo: POST /abo/api/demande opens a request,
GET /abo/api/demande/REF?t=TOKEN reads it (always "attente": no payment is ever seen),
POST /abo/d/REF/numero?t=TOKEN records the paying number, POST /abo/api/recuperer and
POST /abo/api/demande/REF/installe are refused.
"""
import http.server
import json
import os
import secrets
import ssl
import subprocess
import sys
import tempfile
import threading
from urllib.parse import urlsplit, parse_qs

demandes = {}
verrou = threading.Lock()


def prix(devise, duree):
    gnf = devise == "GNF"
    if duree == "an":
        return 400000 if gnf else 15000
    mois = max(1, min(12, int(duree))) if str(duree).isdigit() else 1
    return mois * (40000 if gnf else 2000)


class Requete(http.server.BaseHTTPRequestHandler):
    def repondre(self, code, corps, type_="application/json"):
        if not isinstance(corps, bytes):
            corps = json.dumps(corps).encode()
        self.send_response(code)
        self.send_header("Content-Type", type_)
        self.send_header("Content-Length", str(len(corps)))
        self.end_headers()
        self.wfile.write(corps)

    def corps(self):
        n = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(n) or b"{}")

    def demande(self, morceaux, requete):
        d = demandes.get(morceaux[0]) if morceaux else None
        if d is None or parse_qs(requete).get("t", [""])[0] != d["token"]:
            return None
        return d

    def do_GET(self):
        u = urlsplit(self.path)
        m = u.path.strip("/").split("/")
        if m[:3] == ["abo", "api", "demande"]:
            with verrou:
                d = self.demande(m[3:], u.query)
            return self.repondre(200, d) if d else self.repondre(404, {"erreur": "demande inconnue"})
        chemin = os.path.join(DOSSIER, os.path.basename(u.path))
        if not os.path.isfile(chemin):
            return self.repondre(404, {"erreur": "introuvable"})
        with open(chemin, "rb") as f:
            donnees = f.read()
        if chemin.endswith(".json"):
            donnees = donnees.replace(b"{base}", BASE.encode())
            return self.repondre(200, donnees)
        self.repondre(200, donnees, "application/octet-stream")

    def do_POST(self):
        u = urlsplit(self.path)
        m = u.path.strip("/").split("/")
        c = self.corps()
        with verrou:
            if m == ["abo", "api", "demande"]:
                duree = str(c.get("duree", "1"))
                ref = "MAGI-" + secrets.token_hex(2).upper()
                d = {"reference": ref, "token": secrets.token_hex(8), "statut": "attente",
                     "montant": prix(c.get("devise"), duree), "devise": c.get("devise", "FCFA"),
                     "mois": 12 if duree == "an" else prix("", duree) // 2000,
                     "numero": "+000 00 00 00 00", "ussd": "*000*" + ref[5:] + "#",
                     "routeur": c.get("routeur", ""), "hote": c.get("hote", "")}
                demandes[ref] = d
                return self.repondre(200, d)
            if m[:2] == ["abo", "d"] and m[3:] == ["numero"]:
                d = self.demande(m[2:3], u.query)
                if not d:
                    return self.repondre(404, {"erreur": "demande inconnue"})
                d["numero_depot"] = c.get("numero", "")
                return self.repondre(200, {"ok": True})
        if m == ["abo", "api", "recuperer"]:
            return self.repondre(404, {"erreur": "aucun paiement constaté pour cette référence"})
        self.repondre(403, {"erreur": "paiement non constaté"})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1])
    DOSSIER = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "web")
    BASE = "https://127.0.0.1:%d" % port
    tmp = tempfile.mkdtemp(prefix="mikhmon-web-")
    cert, cle = os.path.join(tmp, "cert.pem"), os.path.join(tmp, "cle.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2",
                    "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1",
                    "-keyout", cle, "-out", cert], check=True, capture_output=True)
    contexte = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    contexte.load_cert_chain(cert, cle)
    serveur = http.server.ThreadingHTTPServer(("127.0.0.1", port), Requete)
    serveur.socket = contexte.wrap_socket(serveur.socket, server_side=True)
    print("web (stand-in) %s/ certificat %s" % (BASE, cert), flush=True)
    serveur.serve_forever()
