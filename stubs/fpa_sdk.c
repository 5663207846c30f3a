/* Stand-in for the proxy core, libagora_fpa_sdk.so: where the real one carries traffic over a remote
 * acceleration network, signed in by appId and token, this one takes any appId and carries each
 * connection straight to its destination, doing the same local work. */
#define _GNU_SOURCE
#include "fpa_sdk.h"
#include <arpa/inet.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#if defined(__x86_64__)
#define MACHINE "x86_64"
#elif defined(__aarch64__)
#define MACHINE "aarch64"
#else
#define MACHINE "unknown"
#endif
#define MAX_PORTS 64
#define MAX_CHAINS 64

typedef struct { int fd, port, http, chain, dport, fallback; char host[256]; pthread_t th; } port_t;
typedef struct { int fd; port_t p; } conn_t;

static struct {
    pthread_mutex_t mu; /* recursive, so log_line may run under it */
    int running, level, kb, nports, nchains, fallback;
    port_t ports[MAX_PORTS];
    struct { int id, port; char address[256]; } chains[MAX_CHAINS];
    fpa_event_cb cb;
    FILE *log;
    char log_path[4096], install[33], instance[33];
} g = {PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP};
static unsigned next_id = 1;

static void log_line(int level, const char *fmt, ...) {
    static const char *names[] = {"INFO", "WARN", "ERROR"};
    char ts[32];
    time_t t = time(NULL);
    va_list ap;
    pthread_mutex_lock(&g.mu);
    if (g.log && ftell(g.log) > g.kb * 1024L) g.log = freopen(g.log_path, "w", g.log);
    if (g.log && level >= g.level) {
        strftime(ts, sizeof ts, "%F %T", localtime_r(&t, &(struct tm){0}));
        fprintf(g.log, "%s %s ", ts, names[level]);
        va_start(ap, fmt);
        vfprintf(g.log, fmt, ap);
        va_end(ap);
        fputc('\n', g.log);
        fflush(g.log);
    }
    pthread_mutex_unlock(&g.mu);
}

static void random_id(char out[33]) {
    unsigned char b[16];
    getrandom(b, sizeof b, 0);
    for (int i = 0; i < 16; i++) sprintf(out + 2 * i, "%02x", b[i]);
}

static void emit(int event, const fpa_conn *c, int reason) {
    if (g.running && g.cb) g.cb(event, c, reason);
}

#define PUT_TEXT(fd, text) put(fd, text, sizeof text - 1)

static int put(int fd, const char *b, long n) {
    for (long w; n > 0; b += w, n -= w)
        if ((w = send(fd, b, n, MSG_NOSIGNAL)) <= 0) return -1;
    return 0;
}

static int dial(const char *host, int port) {
    struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *res, *a;
    char service[16];
    int fd = -1;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &res)) return -1;
    for (a = res; a; a = a->ai_next, fd = -1) {
        if ((fd = socket(a->ai_family, SOCK_STREAM, 0)) >= 0 && !connect(fd, a->ai_addr, a->ai_addrlen)) break;
        close(fd);
    }
    freeaddrinfo(res);
    return fd;
}

/* Copies both ways until each side has ended its writes. */
static void relay(int a, int b) {
    struct pollfd f[2] = {{a, POLLIN}, {b, POLLIN}};
    int fds[2] = {a, b}, open = 2;
    char buf[16384];
    while (open && poll(f, 2, -1) > 0)
        for (int i = 0; i < 2; i++) {
            if (!f[i].revents) continue;
            long n = recv(fds[i], buf, sizeof buf, 0);
            if (n < 0 || put(fds[!i], buf, n) < 0) return;
            if (n == 0) shutdown(fds[!i], SHUT_WR), f[i].fd = -1, open--;
        }
}

static void *serve(void *arg) {
    conn_t *c = arg;
    port_t *p = &c->p;
    char buf[16384] = "", line[2100] = "", method[16], target[2048], id[16], *end = NULL, *from = buf, *h, *path, *colon;
    int n = 0, dfd = -1, dport = p->dport, via = 0, fallback = p->fallback, reason;
    long r;
    if (p->http) {
        /* CONNECT host:port, or an absolute-form request sent on in origin form. */
        while (n < (int)sizeof buf - 1 && !(end = strstr(buf, "\r\n\r\n"))) {
            if ((r = recv(c->fd, buf + n, sizeof buf - 1 - n, 0)) <= 0) goto out;
            buf[n += r] = 0;
        }
        if (!end || sscanf(buf, "%15s %2047s", method, target) != 2) goto out;
        h = target;
        if (strcmp(method, "CONNECT")) {
            if (strncmp(target, "http://", 7)) goto out;
            h += 7;
            from = buf + strlen(method) + strlen(target) + 1;
            snprintf(line, sizeof line, "%s %s", method, (path = strchr(h, '/')) ? path : "/");
            if (path) *path = 0;
        } else {
            from = end + 4;
        }
        dport = 80;
        if ((colon = strrchr(h, ':'))) *colon = 0, dport = atoi(colon + 1);
        snprintf(p->host, sizeof p->host, "%.255s", h);
    }
    pthread_mutex_lock(&g.mu);
    for (int i = 0; i < g.nchains; i++)
        via |= p->http ? !strcmp(g.chains[i].address, p->host) && g.chains[i].port == dport : g.chains[i].id == p->chain;
    if (p->http) fallback = g.fallback;
    pthread_mutex_unlock(&g.mu);
    snprintf(id, sizeof id, "%u", __atomic_fetch_add(&next_id, 1, __ATOMIC_RELAXED));
    fpa_conn info = {p->http ? "http" : "transparent", p->host, id, dport, p->port};
    reason = !via && !fallback ? FPA_REASON_NO_CHAIN : (dfd = dial(p->host, dport)) < 0 ? FPA_REASON_CONNECT_FAILED : 0;
    log_line(reason ? 2 : !via, "connection %s (%s) to %s:%d: %s", id, info.type, p->host, dport,
             reason == FPA_REASON_NO_CHAIN ? "no chain" : reason ? "connect failed" : via ? "chain" : "fallback, no chain");
    if (reason) {
        emit(FPA_EVENT_FAILED, &info, reason);
        if (p->http) PUT_TEXT(c->fd, "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        goto out;
    }
    if (!via) emit(FPA_EVENT_FALLBACK, &info, FPA_REASON_NO_CHAIN);
    emit(FPA_EVENT_CONNECTED, &info, 0);
    if (via) emit(FPA_EVENT_ACCELERATED, &info, 0);
    if (p->http && !line[0] && PUT_TEXT(c->fd, "HTTP/1.1 200 Connection established\r\n\r\n") < 0) goto out;
    if (put(dfd, line, strlen(line)) == 0 && put(dfd, from, n - (from - buf)) == 0) relay(c->fd, dfd);
out:
    close(c->fd);
    close(dfd);
    free(c);
    return NULL;
}

static void *acceptor(void *arg) {
    port_t *p = arg;
    pthread_t t;
    for (int fd; (fd = accept(p->fd, NULL, NULL)) >= 0;) {
        conn_t *c = malloc(sizeof *c);
        *c = (conn_t){fd, *p};
        if (pthread_create(&t, NULL, serve, c)) close(fd), free(c);
        else pthread_detach(t);
    }
    return NULL;
}

/* Called with g.mu held: a new listener on 127.0.0.1 at a free port. */
static int open_port(int http, int chain, const char *host, int dport, int fallback) {
    struct sockaddr_in sa = {.sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
    socklen_t len = sizeof sa;
    int fd = g.nports < MAX_PORTS ? socket(AF_INET, SOCK_STREAM, 0) : -1;
    if (fd < 0 || bind(fd, (void *)&sa, len) || listen(fd, 64) || getsockname(fd, (void *)&sa, &len)) {
        close(fd);
        return -1;
    }
    port_t *p = &g.ports[g.nports];
    *p = (port_t){fd, ntohs(sa.sin_port), http, chain, dport, fallback};
    snprintf(p->host, sizeof p->host, "%s", host);
    if (pthread_create(&p->th, NULL, acceptor, p)) {
        close(fd);
        return -1;
    }
    g.nports++;
    return p->port;
}

int fpa_start(const char *app_id, const char *token, int log_level, const char *log_dir, int file_kb,
              fpa_event_cb cb) {
    char path[4200];
    FILE *f;
    int ret;
    pthread_mutex_lock(&g.mu);
    if (!g.running) {
        g.level = log_level, g.kb = file_kb, g.cb = cb, g.nports = 0;
        snprintf(g.log_path, sizeof g.log_path, "%s/fpa_proxy.log", log_dir);
        g.log = fopen(g.log_path, "a");
        snprintf(path, sizeof path, "%s/fpa_install_id", log_dir);
        if ((f = fopen(path, "a+")) && fscanf(f, "%32s", g.install) != 1) random_id(g.install), fputs(g.install, f);
        if (f) fclose(f);
        random_id(g.instance);
        g.running = open_port(1, 0, "", 0, 0) > 0;
        log_line(g.running ? 0 : 2, "start appId %s instance %s: http proxy port %d", app_id, g.instance,
                 g.running ? g.ports[0].port : -1);
    }
    ret = g.running ? 0 : -1;
    pthread_mutex_unlock(&g.mu);
    return ret;
}

void fpa_stop(void) {
    pthread_mutex_lock(&g.mu);
    int n = g.running ? g.nports : 0;
    g.running = 0;
    pthread_mutex_unlock(&g.mu);
    for (int i = 0; i < n; i++) {
        shutdown(g.ports[i].fd, SHUT_RDWR);
        pthread_join(g.ports[i].th, NULL);
        close(g.ports[i].fd);
    }
    if (n) log_line(0, "stop");
    pthread_mutex_lock(&g.mu);
    if (g.log) fclose(g.log);
    g.log = NULL;
    pthread_mutex_unlock(&g.mu);
}

int fpa_set_chains(const fpa_chain *chains, int n, int fallback_when_no_chain) {
    if (n > MAX_CHAINS) return -1;
    pthread_mutex_lock(&g.mu);
    for (int i = 0; i < n; i++) {
        g.chains[i].id = chains[i].chain_id, g.chains[i].port = chains[i].port;
        snprintf(g.chains[i].address, sizeof g.chains[i].address, "%s", chains[i].address);
    }
    g.nchains = n, g.fallback = fallback_when_no_chain;
    pthread_mutex_unlock(&g.mu);
    return 0;
}

int fpa_set_parameters(const char *json) {
    size_t n = strlen(json);
    if (n < 2 || json[0] != '{' || json[n - 1] != '}') return -1;
    log_line(0, "parameters %s", json);
    return 0;
}

int fpa_http_port(void) {
    return g.running ? g.ports[0].port : -1;
}

int fpa_transparent_port(int chain_id, const char *host, int port, int fallback) {
    pthread_mutex_lock(&g.mu);
    int r = g.running ? open_port(0, chain_id, host, port, fallback) : -1;
    pthread_mutex_unlock(&g.mu);
    return r;
}

const char *fpa_install_id(void) { return g.install; }
const char *fpa_instance_id(void) { return g.instance; }
const char *fpa_version(void) { return "1.0.0-standin"; }
const char *fpa_build_info(void) { return "stand-in core, built " __DATE__ " " __TIME__ " for " MACHINE; }
