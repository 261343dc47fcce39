/*
 * Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
 * Group O: Solana Pay links. A transaction request is `solana:<link>`, where link is an absolute
 * https URL, percent-encoded when it has a query; a transfer request (`solana:<recipient>?...`)
 * is told apart and refused.
 */
#include "runtime.h"

#include <ctype.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

/* SolanaPayException tags of a link */
enum { PAY_NOT_SOLANA_LINK = 1, PAY_TRANSFER_REQUEST, PAY_NOT_HTTPS, PAY_UNREADABLE_HOST,
       PAY_MALFORMED_LINK };

/* Length of a URL scheme at s (letter, then letters, digits, + - .), 0 if none */
static size_t scheme_length(const char *s) {
    size_t i = 0;
    if (!isalpha((unsigned char)s[0])) return 0;
    while (isalnum((unsigned char)s[i]) || s[i] == '+' || s[i] == '-' || s[i] == '.') i++;
    return i;
}

static int hex(char c) {
    return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10
         : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}

/* %XX decoded in place; 0 on a broken escape */
static int percent_decode(char *s) {
    char *out = s;
    for (; *s; s++) {
        if (*s != '%') {
            *out++ = *s;
            continue;
        }
        int hi = hex(s[1]), lo = hi < 0 ? -1 : hex(s[2]);
        if (lo < 0) return 0;
        *out++ = (char)(hi << 4 | lo);
        s += 2;
    }
    *out = 0;
    return 1;
}

/* A DNS name (letters, digits and hyphens in dot-separated labels) or a bracketed IPv6 address */
static int readable_host(const char *h, size_t n) {
    if (n >= 2 && h[0] == '[' && h[n - 1] == ']') {
        for (size_t i = 1; i + 1 < n; i++)
            if (!isxdigit((unsigned char)h[i]) && h[i] != ':' && h[i] != '.') return 0;
        return n > 3;
    }
    size_t label = 0;
    if (n == 0 || n > 253) return 0;
    for (size_t i = 0; i <= n; i++) {
        if (i == n || h[i] == '.') {
            if (label == 0 || label > 63 || h[i - 1] == '-') return 0;
            label = 0;
        } else if (isalnum((unsigned char)h[i]) || (h[i] == '-' && label > 0)) {
            label++;
        } else {
            return 0;
        }
    }
    return 1;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_parse_solana_pay_uri(RustBuffer uri,
                                                                  RustCallStatus *st) {
    size_t n;
    char *s = arg_string(uri, &n), *link = NULL;
    RustBuffer out = RB_NONE;
    int tag = 0;
    if (n < 7 || strncasecmp(s, "solana:", 7) || strlen(s) != n) {
        tag = PAY_NOT_SOLANA_LINK;
    } else {
        const char *rest = s + 7;
        size_t k = scheme_length(rest);
        link = strdup(rest);
        if (!link) abort();
        if (k && rest[k] == ':') {
            /* a link written out as it is */
        } else if (k && !strncasecmp(rest + k, "%3A", 3)) {
            if (!percent_decode(link)) tag = PAY_MALFORMED_LINK;
        } else {
            /* solana:<recipient>?amount=...: a transfer request */
            uint8_t key[32];
            link[strcspn(link, "?")] = 0;
            tag = addr_decode(link, key) ? PAY_TRANSFER_REQUEST : PAY_MALFORMED_LINK;
        }
    }
    for (const char *c = link; !tag && *c; c++)
        if ((unsigned char)*c <= ' ' || (unsigned char)*c >= 0x7f) tag = PAY_MALFORMED_LINK;
    if (!tag && (scheme_length(link) != 5 || strncasecmp(link, "https:", 6))) tag = PAY_NOT_HTTPS;
    if (!tag && strncmp(link + 6, "//", 2)) tag = PAY_MALFORMED_LINK;
    if (!tag) {
        char *authority = link + 8;
        size_t len = strcspn(authority, "/?#");
        char *end = authority + len, *colon = NULL;
        if (memchr(authority, '@', len)) {
            tag = PAY_MALFORMED_LINK; /* a user name before the host only hides it */
        } else {
            char *close = authority[0] == '[' ? memchr(authority, ']', len) : NULL;
            colon = memchr(close ? close : authority, ':', (size_t)(end - (close ? close : authority)));
            char *host_end = colon ? colon : end;
            for (char *p = colon ? colon + 1 : end; p < end; p++)
                if (!isdigit((unsigned char)*p)) tag = PAY_MALFORMED_LINK;
            if (colon && (end - colon < 2 || end - colon > 6 || atol(colon + 1) > 65535))
                tag = PAY_MALFORMED_LINK;
            if (!tag && !readable_host(authority, (size_t)(host_end - authority)))
                tag = PAY_UNREADABLE_HOST;
            if (!tag) {
                Writer w = {0};
                wr_str(&w, link); /* SolanaPayLink: link, host */
                wr_u32(&w, (uint32_t)(host_end - authority));
                for (char *p = authority; p < host_end; p++) wr_u8(&w, (uint8_t)tolower(*p));
                out = wr_finish(&w);
            }
        }
    }
    if (tag) fail(st, tag, "");
    free(link);
    free(s);
    return out;
}
