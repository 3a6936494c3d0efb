/*
 * mikhmon_core : cœur natif de Natif.java. Parle l'API RouterOS sur TCP (mots préfixés par leur
 * longueur, phrases !re / !done / !trap / !fatal, ouverture par /login) et rend du JSON : un
 * tableau d'enregistrements (attributs en clés, ".id" compris) ou {"erreur": "..."}.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define DELAI_CONNEXION_MS 5000
#define DELAI_LECTURE_S 15

/* ------------------------------------------------------------------ tampon extensible */

typedef struct { char *d; size_t n, cap; } Tampon;

static void ajout(Tampon *t, const char *s, size_t n) {
    if (t->n + n + 1 > t->cap) {
        t->cap = (t->n + n + 1) * 2;
        t->d = realloc(t->d, t->cap);
    }
    memcpy(t->d + t->n, s, n);
    t->n += n;
    t->d[t->n] = 0;
}

static void ajoutS(Tampon *t, const char *s) { ajout(t, s, strlen(s)); }

/* Chaîne JSON : le texte non ASCII est écrit en \uXXXX (UTF-8 décodé, octet isolé pris en Latin-1). */
static void ajoutJson(Tampon *t, const char *s, size_t n) {
    char buf[32];
    ajoutS(t, "\"");
    for (size_t i = 0; i < n;) {
        unsigned char c = (unsigned char) s[i];
        unsigned long cp = c;
        size_t lg = 1;
        if (c >= 0xC0 && c < 0xF8) {
            size_t k = c >= 0xF0 ? 4 : c >= 0xE0 ? 3 : 2;
            unsigned long v = c & (0x3F >> (k - 1));
            size_t j = 1;
            for (; j < k && i + j < n && (((unsigned char) s[i + j]) & 0xC0) == 0x80; j++)
                v = (v << 6) | (s[i + j] & 0x3F);
            if (j == k) { cp = v; lg = k; }
        }
        i += lg;
        if (cp == '"' || cp == '\\') { buf[0] = '\\'; buf[1] = (char) cp; ajout(t, buf, 2); }
        else if (cp >= 0x20 && cp < 0x7F) { buf[0] = (char) cp; ajout(t, buf, 1); }
        else if (cp >= 0x10000) {
            cp -= 0x10000;
            snprintf(buf, sizeof buf, "\\u%04lx\\u%04lx", 0xD800 + (cp >> 10), 0xDC00 + (cp & 0x3FF));
            ajoutS(t, buf);
        } else { snprintf(buf, sizeof buf, "\\u%04lx", cp); ajoutS(t, buf); }
    }
    ajoutS(t, "\"");
}

static char *erreur(const char *fmt, ...) {
    char msg[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    Tampon t = {0};
    ajoutS(&t, "{\"erreur\":");
    ajoutJson(&t, msg, strlen(msg));
    ajoutS(&t, "}");
    return t.d;
}

/* ------------------------------------------------------------------ connexion */

static long long maintenantMs(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* Ouvre la connexion TCP ; -1 et un message dans err en cas d'échec. */
static int connecter(const char *hote, int port, char *err, size_t lerr) {
    struct addrinfo indices = {0}, *res = NULL, *a;
    char sport[16];
    snprintf(sport, sizeof sport, "%d", port);
    indices.ai_family = AF_UNSPEC;
    indices.ai_socktype = SOCK_STREAM;
    int rc = getaddrinfo(hote, sport, &indices, &res);
    if (rc != 0) { snprintf(err, lerr, "adresse inconnue : %s", hote); return -1; }
    int s = -1;
    snprintf(err, lerr, "%s:%d injoignable", hote, port);
    for (a = res; a && s < 0; a = a->ai_next) {
        s = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (s < 0) continue;
        int fl = fcntl(s, F_GETFL, 0);
        fcntl(s, F_SETFL, fl | O_NONBLOCK);
        rc = connect(s, a->ai_addr, a->ai_addrlen);
        if (rc < 0 && errno == EINPROGRESS) {
            struct pollfd p = { s, POLLOUT, 0 };
            int soerr = 0;
            socklen_t l = sizeof soerr;
            if (poll(&p, 1, DELAI_CONNEXION_MS) == 1
                    && getsockopt(s, SOL_SOCKET, SO_ERROR, &soerr, &l) == 0 && soerr == 0) rc = 0;
            else if (soerr) snprintf(err, lerr, "%s:%d : %s", hote, port, strerror(soerr));
        }
        if (rc == 0) {
            fcntl(s, F_SETFL, fl);
            struct timeval tv = { DELAI_LECTURE_S, 0 };
            setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
            setsockopt(s, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
        } else { close(s); s = -1; }
    }
    freeaddrinfo(res);
    return s;
}

/* ------------------------------------------------------------------ mots et phrases */

static int envoyerTout(int s, const void *d, size_t n) {
    const char *p = d;
    while (n > 0) {
        ssize_t k = send(s, p, n, MSG_NOSIGNAL);
        if (k <= 0) return -1;
        p += k; n -= (size_t) k;
    }
    return 0;
}

static int envoyerMot(int s, const char *mot) {
    size_t n = strlen(mot);
    unsigned char e[5];
    int k;
    if (n < 0x80) { e[0] = (unsigned char) n; k = 1; }
    else if (n < 0x4000) { e[0] = (unsigned char) (n >> 8 | 0x80); e[1] = (unsigned char) n; k = 2; }
    else if (n < 0x200000) { e[0] = (unsigned char) (n >> 16 | 0xC0); e[1] = (unsigned char) (n >> 8); e[2] = (unsigned char) n; k = 3; }
    else if (n < 0x10000000) { e[0] = (unsigned char) (n >> 24 | 0xE0); e[1] = (unsigned char) (n >> 16); e[2] = (unsigned char) (n >> 8); e[3] = (unsigned char) n; k = 4; }
    else { e[0] = 0xF0; e[1] = (unsigned char) (n >> 24); e[2] = (unsigned char) (n >> 16); e[3] = (unsigned char) (n >> 8); e[4] = (unsigned char) n; k = 5; }
    return envoyerTout(s, e, (size_t) k) || envoyerTout(s, mot, n) ? -1 : 0;
}

static int lireTout(int s, void *d, size_t n) {
    char *p = d;
    while (n > 0) {
        ssize_t k = recv(s, p, n, 0);
        if (k <= 0) return -1;
        p += k; n -= (size_t) k;
    }
    return 0;
}

/* Lit un mot ; renvoie sa longueur (0 = fin de phrase) ou -1. *mot est alloué. */
static long lireMot(int s, char **mot) {
    unsigned char c[4];
    unsigned long n;
    if (lireTout(s, c, 1)) return -1;
    if (c[0] < 0x80) n = c[0];
    else if (c[0] < 0xC0) { if (lireTout(s, c + 1, 1)) return -1; n = (c[0] & 0x3Ful) << 8 | c[1]; }
    else if (c[0] < 0xE0) { if (lireTout(s, c + 1, 2)) return -1; n = (c[0] & 0x1Ful) << 16 | c[1] << 8 | c[2]; }
    else if (c[0] < 0xF0) { if (lireTout(s, c + 1, 3)) return -1; n = (c[0] & 0x0Ful) << 24 | c[1] << 16 | c[2] << 8 | c[3]; }
    else { if (lireTout(s, c, 4)) return -1; n = (unsigned long) c[0] << 24 | c[1] << 16 | c[2] << 8 | c[3]; }
    *mot = malloc(n + 1);
    if (n && lireTout(s, *mot, n)) { free(*mot); return -1; }
    (*mot)[n] = 0;
    return (long) n;
}

typedef struct { char **mots; int n; } Phrase;

static void libererPhrase(Phrase *p) {
    for (int i = 0; i < p->n; i++) free(p->mots[i]);
    free(p->mots);
    p->mots = NULL; p->n = 0;
}

static int lirePhrase(int s, Phrase *p) {
    p->mots = NULL; p->n = 0;
    for (;;) {
        char *m;
        long n = lireMot(s, &m);
        if (n < 0) { libererPhrase(p); return -1; }
        if (n == 0) { free(m); return 0; }
        p->mots = realloc(p->mots, sizeof(char *) * (size_t) (p->n + 1));
        p->mots[p->n++] = m;
    }
}

static const char *attribut(Phrase *p, const char *nom) {
    size_t l = strlen(nom);
    for (int i = 1; i < p->n; i++)
        if (p->mots[i][0] == '=' && strncmp(p->mots[i] + 1, nom, l) == 0 && p->mots[i][l + 1] == '=')
            return p->mots[i] + l + 2;
    return NULL;
}

/*
 * Envoie une phrase et lit la réponse jusqu'à !done. Renvoie le tableau JSON des !re, ou
 * {"erreur"} si le routeur répond !trap ou !fatal, ou si la liaison tombe.
 */
static char *echanger(int s, const char *commande, const char **mots, int nmots) {
    if (envoyerMot(s, commande)) return erreur("envoi impossible");
    for (int i = 0; i < nmots; i++)
        if (mots[i] && envoyerMot(s, mots[i])) return erreur("envoi impossible");
    if (envoyerMot(s, "")) return erreur("envoi impossible");

    Tampon t = {0};
    char *refus = NULL;
    int premier = 1;
    ajoutS(&t, "[");
    for (;;) {
        Phrase p;
        if (lirePhrase(s, &p)) { free(t.d); free(refus); return erreur("liaison interrompue"); }
        if (p.n == 0) { libererPhrase(&p); continue; }
        const char *type = p.mots[0];
        if (strcmp(type, "!re") == 0) {
            ajoutS(&t, premier ? "{" : ",{");
            premier = 0;
            int champ = 0;
            for (int i = 1; i < p.n; i++) {
                char *m = p.mots[i];
                if (m[0] != '=') continue;
                char *eg = strchr(m + 1, '=');
                if (!eg) continue;
                if (champ++) ajoutS(&t, ",");
                ajoutJson(&t, m + 1, (size_t) (eg - m - 1));
                ajoutS(&t, ":");
                ajoutJson(&t, eg + 1, strlen(eg + 1));
            }
            ajoutS(&t, "}");
        } else if (strcmp(type, "!trap") == 0 || strcmp(type, "!fatal") == 0) {
            const char *msg = attribut(&p, "message");
            if (!msg && p.n > 1 && strcmp(type, "!fatal") == 0) msg = p.mots[1];
            if (!refus) refus = strdup(msg ? msg : "refus du routeur");
            if (strcmp(type, "!fatal") == 0) { libererPhrase(&p); break; }
        } else if (strcmp(type, "!done") == 0) {
            libererPhrase(&p);
            break;
        }
        libererPhrase(&p);
    }
    ajoutS(&t, "]");
    if (refus) { free(t.d); char *e = erreur("%s", refus); free(refus); return e; }
    return t.d;
}

/* Connexion et /login ; -1 avec *echec renseigné si refusé. */
static int ouvrir(const char *hote, int port, const char *utilisateur, const char *motdepasse, char **echec) {
    char err[300];
    int s = connecter(hote, port, err, sizeof err);
    if (s < 0) { *echec = erreur("%s", err); return -1; }
    char *nom = malloc(strlen(utilisateur) + 8), *mdp = malloc(strlen(motdepasse) + 12);
    sprintf(nom, "=name=%s", utilisateur);
    sprintf(mdp, "=password=%s", motdepasse);
    const char *mots[] = { nom, mdp };
    char *r = echanger(s, "/login", mots, 2);
    free(nom); free(mdp);
    if (r[0] == '{') { *echec = r; close(s); return -1; }
    free(r);
    return s;
}

static char *commander(const char *hote, int port, const char *u, const char *m,
                       const char *commande, const char **mots, int nmots) {
    char *echec = NULL;
    int s = ouvrir(hote, port, u, m, &echec);
    if (s < 0) return echec;
    char *r = echanger(s, commande, mots, nmots);
    close(s);
    return r;
}

/* ------------------------------------------------------------------ JNI */

typedef struct { JNIEnv *env; jstring js[4]; const char *c[4]; } Args;

static const char *texte(Args *a, int i, jstring j) {
    a->js[i] = j;
    a->c[i] = j ? (*a->env)->GetStringUTFChars(a->env, j, NULL) : NULL;
    return a->c[i] ? a->c[i] : "";
}

static void liberer(Args *a) {
    for (int i = 0; i < 4; i++)
        if (a->c[i]) (*a->env)->ReleaseStringUTFChars(a->env, a->js[i], a->c[i]);
}

static jstring rendre(Args *a, char *json) {
    liberer(a);
    jstring r = (*a->env)->NewStringUTF(a->env, json);
    free(json);
    return r;
}

#define ACCES(a, h, u, m) texte(&a, 0, h), port, texte(&a, 1, u), texte(&a, 2, m)

JNIEXPORT jstring JNICALL Java_tech_sysavo_mikhmon_Natif_commande(JNIEnv *env, jclass k,
        jstring h, jint port, jstring u, jstring m, jstring commande, jobjectArray jmots) {
    Args a = { env };
    int n = jmots ? (*env)->GetArrayLength(env, jmots) : 0;
    const char **mots = calloc((size_t) n + 1, sizeof(char *));
    jstring *js = calloc((size_t) n + 1, sizeof(jstring));
    for (int i = 0; i < n; i++) {
        js[i] = (*env)->GetObjectArrayElement(env, jmots, i);
        if (js[i]) mots[i] = (*env)->GetStringUTFChars(env, js[i], NULL);
    }
    const char *hote = texte(&a, 0, h), *util = texte(&a, 1, u), *mdp = texte(&a, 2, m);
    char *r = commander(hote, port, util, mdp, texte(&a, 3, commande), mots, n);
    for (int i = 0; i < n; i++) if (js[i]) (*env)->ReleaseStringUTFChars(env, js[i], mots[i]);
    free(mots); free(js);
    return rendre(&a, r);
}

JNIEXPORT jstring JNICALL Java_tech_sysavo_mikhmon_Natif_comptes(JNIEnv *env, jclass k,
        jstring h, jint port, jstring u, jstring m) {
    Args a = { env };
    return rendre(&a, commander(ACCES(a, h, u, m), "/ip/hotspot/user/print", NULL, 0));
}

JNIEXPORT jstring JNICALL Java_tech_sysavo_mikhmon_Natif_profils(JNIEnv *env, jclass k,
        jstring h, jint port, jstring u, jstring m) {
    Args a = { env };
    return rendre(&a, commander(ACCES(a, h, u, m), "/ip/hotspot/user/profile/print", NULL, 0));
}

JNIEXPORT jstring JNICALL Java_tech_sysavo_mikhmon_Natif_infos(JNIEnv *env, jclass k,
        jstring h, jint port, jstring u, jstring m) {
    Args a = { env };
    return rendre(&a, commander(ACCES(a, h, u, m), "/system/resource/print", NULL, 0));
}

JNIEXPORT jlong JNICALL Java_tech_sysavo_mikhmon_Natif_ping(JNIEnv *env, jclass k, jstring h, jint port) {
    Args a = { env };
    char err[300];
    long long debut = maintenantMs();
    int s = connecter(texte(&a, 0, h), port, err, sizeof err);
    long long ms = maintenantMs() - debut;
    if (s >= 0) close(s);
    liberer(&a);
    return s < 0 ? -1 : (jlong) ms;
}

JNIEXPORT jstring JNICALL Java_tech_sysavo_mikhmon_Natif_supprimerCompte(JNIEnv *env, jclass k,
        jstring h, jint port, jstring u, jstring m, jstring compte) {
    Args a = { env };
    char *echec = NULL;
    int s = ouvrir(ACCES(a, h, u, m), &echec);
    if (s < 0) return rendre(&a, echec);
    const char *nom = texte(&a, 3, compte);
    char *filtre = malloc(strlen(nom) + 8);
    sprintf(filtre, "?name=%s", nom);
    const char *mots[] = { filtre, "=.proplist=.id" };
    char *r = echanger(s, "/ip/hotspot/user/print", mots, 2);
    free(filtre);
    if (r[0] == '[') {
        /* [{".id":"*1"}] : l'identifiant est la seconde chaîne entre guillemets. */
        char id[64] = "";
        if (sscanf(r, "[{\".id\":\"%63[^\"]", id) != 1) {
            free(r);
            r = erreur("compte introuvable : %s", nom);
        } else {
            char mot[80];
            snprintf(mot, sizeof mot, "=.id=%s", id);
            const char *rm[] = { mot };
            free(r);
            r = echanger(s, "/ip/hotspot/user/remove", rm, 1);
        }
    }
    close(s);
    return rendre(&a, r);
}

/*
 * Crée quantite comptes « ticket » : nom = prefixe + longueurCode caractères tirés au hasard
 * (alphabetCode 0 chiffres, 1 lettres, sinon chiffres et lettres), mot de passe identique,
 * profil, commentaire et, si donnée, la durée de session en limit-uptime.
 * Rend {"crees": [...], "echecs": [...]} ou {"erreur": "..."}.
 */
JNIEXPORT jstring JNICALL Java_tech_sysavo_mikhmon_Natif_tickets(JNIEnv *env, jclass k,
        jstring h, jint port, jstring u, jstring m, jstring jprofil, jint quantite,
        jstring jsession, jstring jprefixe, jint longueurCode, jint alphabetCode, jstring jcommentaire) {
    Args a = { env };
    char *echec = NULL;
    int s = ouvrir(ACCES(a, h, u, m), &echec);
    if (s < 0) return rendre(&a, echec);
    const char *jeu = alphabetCode == 0 ? "0123456789"
            : alphabetCode == 1 ? "abcdefghijkmnpqrstuvwxyz" : "abcdefghijkmnpqrstuvwxyz23456789";
    size_t njeu = strlen(jeu);
    const char *cp[4];
    jstring js[4] = { jprofil, jsession, jprefixe, jcommentaire };
    char *v[4];
    for (int i = 0; i < 4; i++) {
        cp[i] = js[i] ? (*env)->GetStringUTFChars(env, js[i], NULL) : NULL;
        const char *cle[] = { "=profile=", "=limit-uptime=", "", "=comment=" };
        v[i] = malloc(strlen(cle[i]) + (cp[i] ? strlen(cp[i]) : 0) + 1);
        sprintf(v[i], "%s%s", cle[i], cp[i] ? cp[i] : "");
        if (cp[i]) (*env)->ReleaseStringUTFChars(env, js[i], cp[i]);
    }
    int lg = longueurCode > 0 && longueurCode < 64 ? longueurCode : 8;
    FILE *alea = fopen("/dev/urandom", "rb");
    Tampon crees = {0}, echecs = {0};
    ajoutS(&crees, "{\"crees\":[");
    ajoutS(&echecs, "],\"echecs\":[");
    int nc = 0, ne = 0;
    for (int q = 0; q < quantite; q++) {
        char code[160];
        size_t p = (size_t) snprintf(code, 96, "%s", v[2]);
        for (int i = 0; i < lg; i++) {
            unsigned char o = (unsigned char) (alea ? fgetc(alea) : rand());
            code[p++] = jeu[o % njeu];
        }
        code[p] = 0;
        char nom[200], mdp[200];
        snprintf(nom, sizeof nom, "=name=%s", code);
        snprintf(mdp, sizeof mdp, "=password=%s", code);
        const char *mots[] = { nom, mdp, v[0], v[3], v[1] };
        char *r = echanger(s, "/ip/hotspot/user/add", mots, v[1][14] ? 5 : 4);
        int ok = r[0] == '[';
        free(r);
        Tampon *t = ok ? &crees : &echecs;
        if (ok ? nc++ : ne++) ajoutS(t, ",");
        ajoutJson(t, code, strlen(code));
    }
    if (alea) fclose(alea);
    close(s);
    ajoutS(&echecs, "]}");
    ajoutS(&crees, echecs.d);
    free(echecs.d);
    for (int i = 0; i < 4; i++) free(v[i]);
    return rendre(&a, crees.d);
}
