/*
 * Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
 * Group N: what a web page may have signed. Messages (classified by page_message_kind in keys.c,
 * the same rules SigningKey.signPageMessage applies) and Sign In With Solana: the checks of a
 * page's sign-in input against the page's own host, this wallet's account and the cluster, and
 * the standard sign-in text (EIP-4361 in its Solana form).
 */
#include "solana.h"

#include <ctype.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

/* PageException tags used here */
enum { PAGE_BAD_ADDRESS = 1, SIGN_IN_WRONG_SITE = 8, SIGN_IN_WRONG_ACCOUNT, SIGN_IN_WRONG_URI,
       SIGN_IN_WRONG_CHAIN, SIGN_IN_UNSUPPORTED_VERSION, SIGN_IN_BAD_FIELD,
       MESSAGE_IS_A_TRANSACTION = 18, MESSAGE_IS_AN_ENVELOPE, MESSAGE_IS_THE_APPS_OWN,
       MESSAGE_UNSUPPORTED };

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_check_page_message(RustBuffer message,
                                                                RustCallStatus *st) {
    size_t n;
    uint8_t *m = arg_bytes(message, &n);
    const char *reason;
    RustBuffer out = RB_NONE;
    int kind = m ? page_message_kind(m, n, &reason) : 0;
    if (!m) panic(st, "malformed ByteArray");
    else if (kind == PAGE_TRANSACTION) fail(st, MESSAGE_IS_A_TRANSACTION, "");
    else if (kind == PAGE_ENVELOPE) fail(st, MESSAGE_IS_AN_ENVELOPE, "");
    else if (kind == PAGE_APPS_OWN) fail(st, MESSAGE_IS_THE_APPS_OWN, "");
    else if (kind < 0) fail(st, MESSAGE_UNSUPPORTED, "");
    else {
        Writer w = {0};
        wr_u32(&w, (uint32_t)kind); /* PageMessageKind: 1 TEXT, 2 DIGEST */
        out = wr_finish(&w);
    }
    free(m);
    return out;
}

EXPORT int8_t uniffi_raltevio_ffi_fn_func_page_message_is_transaction(RustBuffer message,
                                                                     RustCallStatus *st) {
    size_t n;
    uint8_t *m = arg_bytes(message, &n);
    int8_t yes = m && is_transaction(m, n);
    if (!m) panic(st, "malformed ByteArray");
    free(m);
    return yes;
}

/* ---------------------------------------------------------------- Sign In With Solana */

/* PageSignInInput, in its field order */
enum { F_DOMAIN, F_ADDRESS, F_STATEMENT, F_URI, F_VERSION, F_CHAIN_ID, F_NONCE, F_ISSUED_AT,
       F_EXPIRATION_TIME, F_NOT_BEFORE, F_REQUEST_ID, FIELDS };
static const char *const FIELD_NAMES[FIELDS] = {
    "domain", "address", "statement", "uri", "version", "chainId", "nonce", "issuedAt",
    "expirationTime", "notBefore", "requestId"};

static int printable(const char *s) {
    for (; *s; s++)
        if ((unsigned char)*s < ' ' || *s == 0x7f) return 0;
    return 1;
}

/* RFC 3339 date-time, as the text's timestamps must be: 2024-01-02T03:04:05(.123)?(Z|+01:00) */
static int timestamp(const char *s) {
    static const char shape[] = "dddd-dd-ddTdd:dd:dd";
    for (size_t i = 0; i < sizeof shape - 1; i++)
        if (shape[i] == 'd' ? !isdigit((unsigned char)s[i]) : s[i] != shape[i]) return 0;
    s += sizeof shape - 1;
    if (*s == '.') {
        if (!isdigit((unsigned char)*++s)) return 0;
        while (isdigit((unsigned char)*s)) s++;
    }
    if (*s == 'Z') return s[1] == 0;
    return (*s == '+' || *s == '-') && isdigit((unsigned char)s[1]) &&
           isdigit((unsigned char)s[2]) && s[3] == ':' && isdigit((unsigned char)s[4]) &&
           isdigit((unsigned char)s[5]) && s[6] == 0;
}

/* Does the host of "host[:port]" (n bytes) name the page's host? */
static int same_host(const char *s, size_t n, const char *host) {
    const char *colon = memchr(s, ':', n);
    if (colon) {
        for (const char *p = colon + 1; p < s + n; p++)
            if (!isdigit((unsigned char)*p)) return 0;
        n = (size_t)(colon - s);
    }
    return n == strlen(host) && !strncasecmp(s, host, n);
}

/* scheme://authority/...: the authority's host is the page's */
static int uri_on_host(const char *uri, const char *host) {
    const char *sep = strstr(uri, "://");
    if (!sep || sep == uri) return 0;
    const char *authority = sep + 3;
    size_t len = strcspn(authority, "/?#");
    return !memchr(authority, '@', len) && same_host(authority, len, host);
}

static void text_field(Writer *t, const char *label, const char *value) {
    if (!value) return;
    wr_raw(t, "\n", 1);
    wr_raw(t, label, strlen(label));
    wr_raw(t, value, strlen(value));
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_compose_page_sign_in(RustBuffer input,
                                                                  RustBuffer pageHost,
                                                                  RustBuffer account,
                                                                  RustBuffer chain,
                                                                  RustCallStatus *st) {
    char *host = arg_string(pageHost, NULL), *acct = arg_string(account, NULL);
    char *cluster = arg_string(chain, NULL), *f[FIELDS] = {0}, **resources = NULL;
    Reader r = rd_open(input);
    for (int i = 0; i < FIELDS; i++) f[i] = rd_u8(&r) ? rd_str(&r) : NULL;
    int32_t nres = rd_u8(&r) ? rd_count(&r) : -1;
    if (nres > 0 && !r.bad) {
        resources = calloc((size_t)nres, sizeof *resources);
        if (!resources) abort();
        for (int32_t i = 0; i < nres && !r.bad; i++) resources[i] = rd_str(&r);
    }
    int ok = rd_done(&r);
    rd_close(&r);
    uint8_t mine[32], asked[32];
    const char *problem = ok ? addr_parse(acct, mine) : NULL;
    const char *bad = NULL;
    for (int i = 0; i < FIELDS; i++)
        if (!bad && f[i] && !printable(f[i])) bad = FIELD_NAMES[i];
    for (int32_t i = 0; i < nres && resources; i++)
        if (!bad && (!resources[i] || !*resources[i] || !printable(resources[i]))) bad = "resources";
    if (!bad && f[F_NONCE]) {
        size_t k = 0;
        while (isalnum((unsigned char)f[F_NONCE][k])) k++;
        if (k < 8 || f[F_NONCE][k]) bad = "nonce";
    }
    for (int i = F_ISSUED_AT; !bad && i <= F_NOT_BEFORE; i++)
        if (f[i] && !timestamp(f[i])) bad = FIELD_NAMES[i];
    char solana_chain[64] = "solana:";
    strncat(solana_chain, cluster, sizeof solana_chain - 8);

    RustBuffer out = RB_NONE;
    if (!ok) panic(st, "malformed PageSignInInput");
    else if (problem) fail(st, PAGE_BAD_ADDRESS, "ss", "account", problem);
    else if (f[F_DOMAIN] && !same_host(f[F_DOMAIN], strlen(f[F_DOMAIN]), host))
        fail(st, SIGN_IN_WRONG_SITE, "ss", f[F_DOMAIN], host);
    else if (f[F_ADDRESS] && (!addr_decode(f[F_ADDRESS], asked) || memcmp(asked, mine, 32)))
        fail(st, SIGN_IN_WRONG_ACCOUNT, "");
    else if (bad) fail(st, SIGN_IN_BAD_FIELD, "s", bad);
    else if (f[F_URI] && !uri_on_host(f[F_URI], host)) fail(st, SIGN_IN_WRONG_URI, "");
    else if (f[F_VERSION] && strcmp(f[F_VERSION], "1"))
        fail(st, SIGN_IN_UNSUPPORTED_VERSION, "s", f[F_VERSION]);
    else if (f[F_CHAIN_ID] && strcmp(f[F_CHAIN_ID], cluster) && strcmp(f[F_CHAIN_ID], solana_chain))
        fail(st, SIGN_IN_WRONG_CHAIN, "s", f[F_CHAIN_ID]);
    else {
        const char *domain = f[F_DOMAIN] ? f[F_DOMAIN] : host;
        Writer t = {0}, fields = {0}, w = {0};
        wr_raw(&t, domain, strlen(domain));
        static const char wants[] = " wants you to sign in with your Solana account:\n";
        wr_raw(&t, wants, sizeof wants - 1);
        wr_raw(&t, acct, strlen(acct));
        if (f[F_STATEMENT] && *f[F_STATEMENT]) {
            wr_raw(&t, "\n\n", 2);
            wr_raw(&t, f[F_STATEMENT], strlen(f[F_STATEMENT]));
        }
        text_field(&fields, "URI: ", f[F_URI]);
        text_field(&fields, "Version: ", f[F_VERSION]);
        text_field(&fields, "Chain ID: ", f[F_CHAIN_ID]);
        text_field(&fields, "Nonce: ", f[F_NONCE]);
        text_field(&fields, "Issued At: ", f[F_ISSUED_AT]);
        text_field(&fields, "Expiration Time: ", f[F_EXPIRATION_TIME]);
        text_field(&fields, "Not Before: ", f[F_NOT_BEFORE]);
        text_field(&fields, "Request ID: ", f[F_REQUEST_ID]);
        if (nres >= 0) text_field(&fields, "Resources:", "");
        for (int32_t i = 0; i < nres; i++) text_field(&fields, "- ", resources[i]);
        if (fields.len) {
            wr_raw(&t, "\n", 1); /* a blank line, then the fields one a line */
            wr_raw(&t, fields.data, fields.len);
        }
        /* PageSignIn: text, domain, address, statement, uri, nonce, issuedAt, expirationTime */
        wr_bytes(&w, t.data, t.len);
        wr_str(&w, domain);
        wr_str(&w, acct);
        static const int optional[] = {F_STATEMENT, F_URI, F_NONCE, F_ISSUED_AT, F_EXPIRATION_TIME};
        for (size_t i = 0; i < sizeof optional / sizeof *optional; i++) {
            wr_u8(&w, f[optional[i]] != NULL);
            if (f[optional[i]]) wr_str(&w, f[optional[i]]);
        }
        out = wr_finish(&w);
        wr_discard(&t);
        wr_discard(&fields);
    }
    for (int i = 0; i < FIELDS; i++) free(f[i]);
    for (int32_t i = 0; i < nres && resources; i++) free(resources[i]);
    free(resources);
    free(host);
    free(acct);
    free(cluster);
    return out;
}
