#!/usr/bin/env python3
"""Stand-in for a MikroTik router: a small RouterOS API server (TCP, length-prefixed words).

Usage: python3 stubs/routeur.py PORT [USER [PASSWORD]]   (defaults: admin, empty password)

It listens on 127.0.0.1:PORT, wants /login =name= =password= first (a wrong pair gets !trap),
then keeps every menu in memory: <menu>/print (with ?filters and =.proplist), add, set, remove,
reset-counters (add and set keep yes/no as true/false, as a router prints them). /tool/fetch
downloads url= into a /file entry (dst-path=, else the URL's last part; check-certificate=yes checks
an https server against the system's trust store); /certificate/import reads
file-name= from /file: a certificate adds "<file-name>_0" with its subject CN (read by openssl), a
private key marks the certificate of the same base name. Any other command is accepted with !done.
"""
import os
import re
import socketserver
import ssl
import subprocess
import sys
import threading
import urllib.request

MENUS = {
    "/system/resource": [{"uptime": "1d2h3m", "version": "7.14 (stable)", "board-name": "stand-in",
                          "cpu": "ARM", "cpu-load": "3", "free-memory": "48.0MiB",
                          "total-memory": "64.0MiB", "free-hdd-space": "12.0MiB"}],
    "/system/identity": [{"name": "Routeur-test"}],
    "/ip/hotspot/user/profile": [{"name": "default", "shared-users": "1"}],
    "/ip/hotspot/user": [],
    "/log": [{"time": "12:00:00", "topics": "system,info", "message": "router started"}],
}
DEFAUTS = {"/ip/hotspot/user": {"profile": "default", "uptime": "0s", "bytes-in": "0",
                                "bytes-out": "0", "disabled": "false"}}
verrou = threading.Lock()
suivant = [1]
menus = {}


def nouvel_id():
    suivant[0] += 1
    return "*%X" % suivant[0]


for chemin, lignes in MENUS.items():
    menus[chemin] = [dict(l, **{".id": nouvel_id()}) for l in lignes]


def lire_longueur(f):
    b = f.read(1)
    if not b:
        raise EOFError
    c = b[0]
    if c < 0x80:
        return c
    if c < 0xC0:
        n, k = c & 0x3F, 1
    elif c < 0xE0:
        n, k = c & 0x1F, 2
    elif c < 0xF0:
        n, k = c & 0x0F, 3
    else:
        n, k = 0, 4
    for x in f.read(k):
        n = n << 8 | x
    return n


def coder(mot):
    b = mot.encode()
    n = len(b)
    if n < 0x80:
        e = bytes([n])
    elif n < 0x4000:
        e = (n | 0x8000).to_bytes(2, "big")
    elif n < 0x200000:
        e = (n | 0xC00000).to_bytes(3, "big")
    elif n < 0x10000000:
        e = (n | 0xE0000000).to_bytes(4, "big")
    else:
        e = b"\xf0" + n.to_bytes(4, "big")
    return e + b


def correspond(ligne, filtres):
    for f in filtres:
        if f.startswith("-"):
            if f[1:] in ligne:
                return False
        elif "=" in f:
            cle, val = f.split("=", 1)
            if ligne.get(cle) != val:
                return False
        elif f not in ligne:
            return False
    return True


def fetch(attributs):
    url = attributs.get("url", "")
    try:
        verifier = attributs.get("check-certificate") == "yes"
        with urllib.request.urlopen(url, timeout=20, context=None if verifier else ssl._create_unverified_context()) as r:
            donnees = r.read()
    except Exception as e:
        raise ValueError("failure: %s" % e)
    nom = attributs.get("dst-path") or url.rstrip("/").rsplit("/", 1)[-1]
    fichiers = menus.setdefault("/file", [])
    fichiers[:] = [f for f in fichiers if f.get("name") != nom]
    fichiers.append({".id": nouvel_id(), "name": nom, "type": "file", "size": str(len(donnees)),
                     "contents": donnees.decode("utf-8", "replace")})


def importer(attributs):
    nom = attributs.get("file-name", "")
    fichier = next((f for f in menus.get("/file", []) if f.get("name") == nom), None)
    if fichier is None:
        raise ValueError("no such file")
    contenu, certificats = fichier["contents"], menus.setdefault("/certificate", [])
    if "PRIVATE KEY-----" in contenu:
        base = os.path.splitext(nom)[0]
        for c in certificats:
            if os.path.splitext(c["name"].rsplit("_", 1)[0])[0] == base:
                c["private-key"] = "true"
    if "BEGIN CERTIFICATE" in contenu:
        sujet = subprocess.run(["openssl", "x509", "-noout", "-subject", "-nameopt", "RFC2253"],
                               input=contenu.encode(), capture_output=True).stdout.decode()
        cn = re.search(r"CN=([^,\n]*)", sujet)
        certificats.append({".id": nouvel_id(), "name": nom + "_0", "private-key": "false",
                            "common-name": cn.group(1) if cn else ""})


OUTILS = {"/tool/fetch": fetch, "/certificate/import": importer}


def executer(commande, attributs, filtres):
    """Runs one command; returns (list of !re dicts, done attributes) or raises ValueError."""
    if commande in OUTILS:
        OUTILS[commande](attributs)
        return [], {}
    menu, _, verbe = commande.rpartition("/")
    if verbe in ("add", "set"):
        attributs = {k: {"yes": "true", "no": "false"}.get(v, v) for k, v in attributs.items()}
    lignes = menus.setdefault(menu, [])
    ids = [i for i in (attributs.get(".id") or attributs.get("numbers") or "").split(",") if i]

    def trouver():
        trouvees = [l for l in lignes if l[".id"] in ids or l.get("name") in ids]
        if not ids or len(trouvees) < len(ids):
            raise ValueError("no such item")
        return trouvees

    if verbe == "print":
        champs = attributs.get(".proplist")
        sortie = []
        for l in lignes:
            if correspond(l, filtres):
                sortie.append({k: v for k, v in l.items()
                               if not champs or k in champs.split(",")})
        return sortie, {}
    if verbe == "add":
        nom = attributs.get("name")
        if nom is not None and any(l.get("name") == nom for l in lignes):
            raise ValueError("failure: already have such name")
        ligne = dict(DEFAUTS.get(menu, {}), **attributs)
        ligne[".id"] = nouvel_id()
        lignes.append(ligne)
        return [], {"ret": ligne[".id"]}
    if verbe == "set":
        for l in trouver():
            l.update({k: v for k, v in attributs.items() if k not in (".id", "numbers")})
        return [], {}
    if verbe == "remove":
        for l in trouver():
            lignes.remove(l)
        return [], {}
    if verbe == "reset-counters":
        for l in trouver():
            l.update({"bytes-in": "0", "bytes-out": "0", "uptime": "0s"})
        return [], {}
    return [], {}


class Session(socketserver.StreamRequestHandler):
    def phrase(self):
        mots = []
        while True:
            n = lire_longueur(self.rfile)
            if n == 0:
                return mots
            mots.append(self.rfile.read(n).decode("utf-8", "replace"))

    def envoyer(self, *mots):
        self.wfile.write(b"".join(coder(m) for m in mots) + b"\0")

    def handle(self):
        connecte = False
        try:
            while True:
                mots = self.phrase()
                if not mots:
                    continue
                commande, attributs, filtres = mots[0], {}, []
                for m in mots[1:]:
                    if m.startswith("=") and "=" in m[1:]:
                        cle, val = m[1:].split("=", 1)
                        attributs[cle] = val
                    elif m.startswith("?"):
                        filtres.append(m[1:])
                if commande == "/login":
                    connecte = (attributs.get("name"), attributs.get("password", "")) == IDENTIFIANTS
                    if not connecte:
                        self.envoyer("!trap", "=message=invalid user name or password (6)")
                    self.envoyer("!done")
                    continue
                if not connecte:
                    self.envoyer("!fatal", "not logged in")
                    return
                try:
                    with verrou:
                        lignes, fin = executer(commande, attributs, filtres)
                except ValueError as e:
                    self.envoyer("!trap", "=message=%s" % e)
                    self.envoyer("!done")
                    continue
                for l in lignes:
                    self.envoyer("!re", *("=%s=%s" % kv for kv in l.items()))
                self.envoyer("!done", *("=%s=%s" % kv for kv in fin.items()))
        except (EOFError, ConnectionError):
            pass


class Serveur(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    IDENTIFIANTS = (sys.argv[2] if len(sys.argv) > 2 else "admin",
                    sys.argv[3] if len(sys.argv) > 3 else "")
    with Serveur(("127.0.0.1", int(sys.argv[1])), Session) as s:
        print("routeur (stand-in) sur 127.0.0.1:%s" % sys.argv[1], flush=True)
        s.serve_forever()
