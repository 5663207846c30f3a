/* The proxy core as libagora_fpa_service.so calls it; fpa_sdk.c is its stand-in. */
#ifndef FPA_SDK_H
#define FPA_SDK_H

/* In the order of FpaProxyServiceImpl's handleOn* callbacks. */
enum { FPA_EVENT_CONNECTED, FPA_EVENT_ACCELERATED, FPA_EVENT_FAILED, FPA_EVENT_FALLBACK };
enum { FPA_REASON_NO_CHAIN = 1, FPA_REASON_CONNECT_FAILED = 2 };

typedef struct { const char *type, *host, *id; int dst_port, local_port; } fpa_conn;
typedef struct { int chain_id; const char *address; int port, fallback; } fpa_chain;
/* Called on the core's own threads; reason is 0 but for failed and fallback events. */
typedef void (*fpa_event_cb)(int event, const fpa_conn *conn, int reason);

/* Negative results are failures, and ports while stopped. */
int fpa_start(const char *app_id, const char *token, int log_level, const char *log_dir, int file_kb,
              fpa_event_cb cb);
void fpa_stop(void);
int fpa_set_chains(const fpa_chain *chains, int n, int fallback_when_no_chain);
int fpa_set_parameters(const char *json);
int fpa_http_port(void);
int fpa_transparent_port(int chain_id, const char *host, int port, int fallback);
const char *fpa_install_id(void);
const char *fpa_instance_id(void);
const char *fpa_version(void);
const char *fpa_build_info(void);

#endif
