/*
 * Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
 * Group C: keys. Seed (BIP-39 English phrases, SLIP-0010 ed25519 on m/44'/501'/account'/0') and
 * SigningKey (ed25519: generate, seal/unseal under a wrapping key, and the three signing entry
 * points with their checks). The BIP-39 word list is bip39-english.txt beside this file, built
 * into the library by build.sh.
 */
#include "runtime.h"

#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include <sodium.h>

#ifndef BIP39_WORDLIST
#error "compile with -DBIP39_WORDLIST='\"/path/to/bip39-english.txt\"' (build.sh does)"
#endif
__asm__(".pushsection .rodata\n"
        "bip39_english_text:\n"
        ".incbin \"" BIP39_WORDLIST "\"\n"
        ".byte 0\n"
        ".popsection\n");
extern const char bip39_english_text[] __asm__("bip39_english_text")
    __attribute__((visibility("hidden")));

/* KeyException tags (FfiConverterTypeKeyError.kt) */
enum {
    KEY_RANDOMNESS = 1, KEY_WRONG_WORD_COUNT, KEY_UNKNOWN_WORD, KEY_BAD_CHECKSUM,
    KEY_ACCOUNT_OUT_OF_RANGE, KEY_WRONG_WRAPPING_KEY_LENGTH, KEY_WRONG_WRAPPING_KEY,
    KEY_NOT_A_SEALED_KEY, KEY_MESSAGE_IS_A_TRANSACTION, KEY_NOT_A_PAGE_MESSAGE,
    KEY_NOT_A_TRANSACTION_MESSAGE, KEY_NOT_A_SIGNER, KEY_PHRASE_ALREADY_REVEALED
};

/* ---------------------------------------------------------------- word list */

static const char *words[2048];
static size_t word_lens[2048];
static pthread_once_t words_once = PTHREAD_ONCE_INIT;

static void load_words(void) {
    const char *p = bip39_english_text;
    for (int i = 0; i < 2048; i++) {
        const char *end = strchr(p, '\n');
        if (!end || end == p) abort(); /* the built-in list is broken */
        words[i] = p;
        word_lens[i] = (size_t)(end - p);
        p = end + 1;
    }
    if (*p) abort();
}

static int word_index(const char *w, size_t n) {
    int lo = 0, hi = 2047;
    while (lo <= hi) {
        int mid = (lo + hi) / 2;
        size_t m = word_lens[mid] < n ? word_lens[mid] : n;
        int c = memcmp(words[mid], w, m);
        if (!c) c = (word_lens[mid] > n) - (word_lens[mid] < n);
        if (!c) return mid;
        if (c < 0) lo = mid + 1;
        else hi = mid - 1;
    }
    return -1;
}

/* ---------------------------------------------------------------- Seed */

typedef struct Seed {
    char *phrase;          /* dropped once revealed */
    uint8_t seed[64];      /* the BIP-39 seed */
    uint32_t word_count;
    int revealed;
} Seed;

static void seed_destroy(void *p) {
    Seed *s = p;
    if (s->phrase) {
        sodium_memzero(s->phrase, strlen(s->phrase));
        free(s->phrase);
    }
    sodium_memzero(s, sizeof *s);
    free(s);
}

/* BIP-39 seed: PBKDF2-HMAC-SHA512(phrase, "mnemonic" || passphrase, 2048), one 64-byte block.
 * The phrase is English ASCII, so NFKD leaves it alone; the passphrase is taken as given. */
static void bip39_seed(const char *phrase, const char *passphrase, uint8_t out[64]) {
    crypto_auth_hmacsha512_state key, s;
    uint8_t u[64], one[4] = {0, 0, 0, 1};
    crypto_auth_hmacsha512_init(&key, (const uint8_t *)phrase, strlen(phrase));
    s = key;
    crypto_auth_hmacsha512_update(&s, (const uint8_t *)"mnemonic", 8);
    crypto_auth_hmacsha512_update(&s, (const uint8_t *)passphrase, strlen(passphrase));
    crypto_auth_hmacsha512_update(&s, one, 4);
    crypto_auth_hmacsha512_final(&s, u);
    memcpy(out, u, 64);
    for (int i = 1; i < 2048; i++) {
        s = key;
        crypto_auth_hmacsha512_update(&s, u, 64);
        crypto_auth_hmacsha512_final(&s, u);
        for (int j = 0; j < 64; j++) out[j] ^= u[j];
    }
    sodium_memzero(u, sizeof u);
    sodium_memzero(&key, sizeof key);
    sodium_memzero(&s, sizeof s);
}

static uint64_t seed_handle(char *phrase, const char *passphrase, uint32_t word_count) {
    Seed *s = calloc(1, sizeof *s);
    if (!s) abort();
    s->phrase = phrase;
    s->word_count = word_count;
    bip39_seed(phrase, passphrase, s->seed);
    return handle_new(H_SEED, s, seed_destroy);
}

/* The phrase of the entropy: its bits then the first len/4 bits of its SHA-256, 11 bits a word. */
static char *phrase_of(const uint8_t *entropy, size_t len) {
    uint8_t bits[33], hash[32];
    crypto_hash_sha256(hash, entropy, len);
    memcpy(bits, entropy, len);
    bits[len] = hash[0];
    size_t count = len * 3 / 4;
    char *phrase = calloc(count, 9);
    if (!phrase) abort();
    for (size_t i = 0; i < count; i++) {
        unsigned index = 0;
        for (size_t b = i * 11; b < i * 11 + 11; b++)
            index = index << 1 | (bits[b / 8] >> (7 - b % 8) & 1);
        if (i) strcat(phrase, " ");
        strncat(phrase, words[index], word_lens[index]);
    }
    sodium_memzero(bits, sizeof bits);
    return phrase;
}

EXPORT uint64_t uniffi_raltevio_ffi_fn_constructor_seed_generate(RustBuffer wordCount,
                                                                 RustBuffer passphrase,
                                                                 RustCallStatus *st) {
    pthread_once(&words_once, load_words);
    Reader r = rd_open(wordCount);
    uint32_t which = rd_u32(&r); /* WordCount: 1 TWELVE, 2 TWENTY_FOUR */
    int ok = rd_done(&r);
    rd_close(&r);
    char *pass = arg_string(passphrase, NULL);
    uint64_t h = 0;
    if (!ok || (which != 1 && which != 2)) {
        panic(st, "not a WordCount");
    } else {
        uint8_t entropy[32];
        size_t len = which == 1 ? 16 : 32;
        randombytes_buf(entropy, len);
        h = seed_handle(phrase_of(entropy, len), pass, (uint32_t)(len * 3 / 4));
        sodium_memzero(entropy, sizeof entropy);
    }
    sodium_memzero(pass, strlen(pass));
    free(pass);
    return h;
}

EXPORT uint64_t uniffi_raltevio_ffi_fn_constructor_seed_import_phrase(RustBuffer phrase,
                                                                      RustBuffer passphrase,
                                                                      RustCallStatus *st) {
    pthread_once(&words_once, load_words);
    size_t n;
    char *text = arg_string(phrase, &n), *pass = arg_string(passphrase, NULL);
    /* Words are split on any whitespace and read case-blind; the phrase kept is the words joined
     * by single spaces. */
    char *norm = calloc(n + 1, 1);
    if (!norm) abort();
    int indexes[24], count = 0, bad = 0;
    size_t at = 0;
    for (size_t i = 0; i < n;) {
        while (i < n && (text[i] == ' ' || (text[i] >= '\t' && text[i] <= '\r'))) i++;
        if (i == n) break;
        size_t start = at;
        if (count) norm[at++] = ' ', start = at;
        while (i < n && !(text[i] == ' ' || (text[i] >= '\t' && text[i] <= '\r'))) {
            char c = text[i++];
            norm[at++] = c >= 'A' && c <= 'Z' ? (char)(c - 'A' + 'a') : c;
        }
        int index = word_index(norm + start, at - start);
        if (count < 24) indexes[count] = index;
        if (index < 0 && !bad) bad = count + 1;
        count++;
    }
    uint64_t h = 0;
    if (count != 12 && count != 24) {
        fail(st, KEY_WRONG_WORD_COUNT, "u", (uint32_t)count);
    } else if (bad) {
        fail(st, KEY_UNKNOWN_WORD, "u", (uint32_t)bad); /* 1-based, as the UI says "word N" */
    } else {
        uint8_t bits[33] = {0}, hash[32];
        for (int i = 0; i < count; i++)
            for (int b = 0; b < 11; b++)
                if (indexes[i] >> (10 - b) & 1)
                    bits[(i * 11 + b) / 8] |= 0x80 >> ((i * 11 + b) % 8);
        size_t len = (size_t)count * 4 / 3, cs = len / 4;
        crypto_hash_sha256(hash, bits, len);
        if ((hash[0] ^ bits[len]) >> (8 - cs)) {
            fail(st, KEY_BAD_CHECKSUM, "");
        } else {
            h = seed_handle(norm, pass, (uint32_t)count);
            norm = NULL;
        }
        sodium_memzero(bits, sizeof bits);
    }
    if (norm) {
        sodium_memzero(norm, n);
        free(norm);
    }
    sodium_memzero(text, n);
    sodium_memzero(pass, strlen(pass));
    sodium_memzero(indexes, sizeof indexes);
    free(text);
    free(pass);
    return h;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_method_seed_reveal_phrase_once(uint64_t ptr,
                                                                       RustCallStatus *st) {
    Seed *s = handle_use(ptr, H_SEED, st);
    RustBuffer out = RB_NONE;
    if (s) {
        if (__atomic_exchange_n(&s->revealed, 1, __ATOMIC_SEQ_CST)) {
            fail(st, KEY_PHRASE_ALREADY_REVEALED, "");
        } else {
            out = rb_string(s->phrase);
            sodium_memzero(s->phrase, strlen(s->phrase));
        }
    }
    handle_release(ptr, H_SEED);
    return out;
}

EXPORT int32_t uniffi_raltevio_ffi_fn_method_seed_word_count(uint64_t ptr, RustCallStatus *st) {
    Seed *s = handle_use(ptr, H_SEED, st);
    int32_t count = s ? (int32_t)s->word_count : 0;
    handle_release(ptr, H_SEED);
    return count;
}

static void hmac512(uint8_t out[64], const uint8_t *key, size_t keylen, const uint8_t *data,
                    size_t len) {
    crypto_auth_hmacsha512_state s;
    crypto_auth_hmacsha512_init(&s, key, keylen);
    crypto_auth_hmacsha512_update(&s, data, len);
    crypto_auth_hmacsha512_final(&s, out);
    sodium_memzero(&s, sizeof s);
}

EXPORT uint64_t uniffi_raltevio_ffi_fn_method_seed_derive_solana_key(uint64_t ptr, int32_t account,
                                                                    RustCallStatus *st) {
    Seed *s = handle_use(ptr, H_SEED, st);
    uint64_t h = 0;
    if (s && (uint32_t)account >= 0x80000000u) {
        fail(st, KEY_ACCOUNT_OUT_OF_RANGE, "u", (uint32_t)account);
    } else if (s) {
        /* SLIP-0010 ed25519: every step hardened, on m/44'/501'/account'/0' */
        const uint32_t path[4] = {44, 501, (uint32_t)account, 0};
        uint8_t node[64], data[37];
        hmac512(node, (const uint8_t *)"ed25519 seed", 12, s->seed, 64);
        for (int i = 0; i < 4; i++) {
            uint32_t index = path[i] | 0x80000000u;
            data[0] = 0;
            memcpy(data + 1, node, 32);
            data[33] = index >> 24, data[34] = index >> 16, data[35] = index >> 8, data[36] = index;
            hmac512(node, node + 32, 32, data, sizeof data);
        }
        h = signing_key_handle(node);
        sodium_memzero(node, sizeof node);
        sodium_memzero(data, sizeof data);
    }
    handle_release(ptr, H_SEED);
    return h;
}

/* ---------------------------------------------------------------- SigningKey */

static void signing_key_destroy(void *p) {
    sodium_memzero(p, sizeof(SigningKey));
    free(p);
}

uint64_t signing_key_handle(const uint8_t seed[32]) {
    SigningKey *k = malloc(sizeof *k);
    if (!k) abort();
    crypto_sign_seed_keypair(k->pk, k->sk, seed);
    return handle_new(H_SIGNINGKEY, k, signing_key_destroy);
}

static const uint8_t SEAL_AD[] = "raltevio sealed signing key v1";

void key_seal(const SigningKey *k, const uint8_t wrapping[32], uint8_t out[SEALED_KEY_BYTES]) {
    out[0] = 1;
    aead_seal(out + 1, k->sk, 32, SEAL_AD, sizeof SEAL_AD - 1, wrapping);
}

int key_unseal(const uint8_t *blob, size_t n, const uint8_t wrapping[32], uint8_t seed[32],
               const char **reason) {
    if (n != SEALED_KEY_BYTES) return *reason = "not the length of a sealed key", -1;
    if (blob[0] != 1) return *reason = "an unknown sealed-key version", -1;
    return aead_open(seed, blob + 1, n - 1, SEAL_AD, sizeof SEAL_AD - 1, wrapping);
}

EXPORT uint64_t uniffi_raltevio_ffi_fn_constructor_signingkey_generate(RustCallStatus *st) {
    uint8_t seed[32];
    randombytes_buf(seed, sizeof seed);
    (void)st;
    uint64_t h = signing_key_handle(seed);
    sodium_memzero(seed, sizeof seed);
    return h;
}

EXPORT uint64_t uniffi_raltevio_ffi_fn_constructor_signingkey_unseal(RustBuffer sealed,
                                                                     RustBuffer wrappingKey,
                                                                     RustCallStatus *st) {
    size_t n, keylen;
    uint8_t *blob = arg_bytes(sealed, &n), *key = arg_bytes(wrappingKey, &keylen), seed[32];
    const char *reason = "";
    uint64_t h = 0;
    if (!blob || !key) {
        panic(st, "malformed ByteArray");
    } else if (keylen != 32) {
        fail(st, KEY_WRONG_WRAPPING_KEY_LENGTH, "u", (uint32_t)keylen);
    } else {
        int opened = key_unseal(blob, n, key, seed, &reason);
        if (opened < 0) fail(st, KEY_NOT_A_SEALED_KEY, "s", reason);
        else if (!opened) fail(st, KEY_WRONG_WRAPPING_KEY, "");
        else h = signing_key_handle(seed);
        sodium_memzero(seed, sizeof seed);
    }
    if (key) sodium_memzero(key, keylen);
    free(blob);
    free(key);
    return h;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_method_signingkey_public_key(uint64_t ptr,
                                                                     RustCallStatus *st) {
    SigningKey *k = handle_use(ptr, H_SIGNINGKEY, st);
    RustBuffer out = RB_NONE;
    if (k) {
        char *s = b58_encode(k->pk, 32);
        out = rb_string(s);
        free(s);
    }
    handle_release(ptr, H_SIGNINGKEY);
    return out;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_method_signingkey_seal(uint64_t ptr,
                                                               RustBuffer wrappingKey,
                                                               RustCallStatus *st) {
    size_t keylen;
    uint8_t *key = arg_bytes(wrappingKey, &keylen);
    SigningKey *k = handle_use(ptr, H_SIGNINGKEY, st);
    RustBuffer out = RB_NONE;
    if (k && !key) {
        panic(st, "malformed ByteArray");
    } else if (k && keylen != 32) {
        fail(st, KEY_WRONG_WRAPPING_KEY_LENGTH, "u", (uint32_t)keylen);
    } else if (k) {
        uint8_t blob[SEALED_KEY_BYTES];
        Writer w = {0};
        key_seal(k, key, blob);
        wr_bytes(&w, blob, sizeof blob);
        out = wr_finish(&w);
    }
    if (key) sodium_memzero(key, keylen);
    free(key);
    handle_release(ptr, H_SIGNINGKEY);
    return out;
}

static RustBuffer signature_bytes(const SigningKey *k, const uint8_t *m, size_t n) {
    uint8_t sig[64];
    Writer w = {0};
    crypto_sign_detached(sig, NULL, m, n, k->sk);
    wr_bytes(&w, sig, 64);
    return wr_finish(&w);
}

int is_transaction(const uint8_t *m, size_t n) {
    SolMessage msg;
    const char *reason = "";
    size_t pos = 0, sigs;
    if (sol_message_parse(m, n, &msg, &reason)) return 1;
    return shortvec_read(m, n, &pos, &sigs) && sigs && (n - pos) / 64 >= sigs &&
           sol_message_parse(m + pos + 64 * sigs, n - pos - 64 * sigs, &msg, &reason) &&
           msg.num_required == sigs;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_method_signingkey_sign_message(uint64_t ptr,
                                                                       RustBuffer message,
                                                                       RustCallStatus *st) {
    size_t n;
    uint8_t *m = arg_bytes(message, &n);
    SigningKey *k = handle_use(ptr, H_SIGNINGKEY, st);
    RustBuffer out = RB_NONE;
    if (k && !m) panic(st, "malformed ByteArray");
    /* A plain signature must never double as a transaction signature. */
    else if (k && is_transaction(m, n)) fail(st, KEY_MESSAGE_IS_A_TRANSACTION, "");
    else if (k) out = signature_bytes(k, m, n);
    free(m);
    handle_release(ptr, H_SIGNINGKEY);
    return out;
}

/* ---------------------------------------------------------------- page messages */

static int utf8_text(const uint8_t *m, size_t n) {
    for (size_t i = 0; i < n;) {
        uint8_t c = m[i];
        if (c < 0x80) {
            if ((c < 0x20 && c != '\n' && c != '\r' && c != '\t') || c == 0x7f) return 0;
            i++;
            continue;
        }
        size_t len = c >= 0xf0 ? 4 : c >= 0xe0 ? 3 : 2;
        if (c < 0xc2 || c > 0xf4 || n - i < len) return 0;
        uint32_t cp = c & (0x3f >> (len - 1));
        for (size_t k = 1; k < len; k++) {
            if ((m[i + k] & 0xc0) != 0x80) return 0;
            cp = cp << 6 | (m[i + k] & 0x3f);
        }
        if ((len == 3 && (cp < 0x800 || (cp >= 0xd800 && cp < 0xe000))) ||
            (len == 4 && (cp < 0x10000 || cp > 0x10ffff)))
            return 0;
        if (cp >= 0x80 && cp < 0xa0) return 0; /* C1 controls */
        i += len;
    }
    return 1;
}

static int starts_with(const uint8_t *m, size_t n, const char *prefix) {
    size_t k = strlen(prefix);
    return n >= k && !memcmp(m, prefix, k);
}

/* What a web page may have signed as a message (PageRequests.kt: at most 2048 bytes): readable
 * text, or a 32-byte digest. Refused: anything that parses as a transaction, a Solana off-chain
 * message envelope, and text shaped like the app's own statements (the sign-in, the enrolment
 * proof and the push subscription claim), which a page must not obtain a signature over. */
int page_message_kind(const uint8_t *m, size_t n, const char **reason) {
    static const char *const own[] = {"Raltevio identity enrolment\n",
                                      "Raltevio push subscription\n"};
    static const char sign_in[] = " wants you to sign in with your Solana account:";
    if (n == 0) return *reason = "the message is empty", PAGE_UNSUPPORTED;
    if (n > 2048) return *reason = "the message is longer than 2048 bytes", PAGE_UNSUPPORTED;
    if (is_transaction(m, n)) return *reason = "the message is a transaction", PAGE_TRANSACTION;
    if (starts_with(m, n, "\xffsolana offchain"))
        return *reason = "the message is an off-chain message envelope", PAGE_ENVELOPE;
    if (utf8_text(m, n)) {
        const uint8_t *eol = memchr(m, '\n', n);
        size_t first = eol ? (size_t)(eol - m) : n, k = sizeof sign_in - 1;
        if (first >= k && !memcmp(m + first - k, sign_in, k))
            return *reason = "the message is a sign-in, which a page asks for as such",
                   PAGE_APPS_OWN;
        for (size_t i = 0; i < sizeof own / sizeof *own; i++)
            if (starts_with(m, n, own[i]))
                return *reason = "the message is one of the app's own", PAGE_APPS_OWN;
        return *reason = "", PAGE_TEXT;
    }
    if (n == 32) return *reason = "", PAGE_DIGEST;
    return *reason = "the message is neither text nor a 32-byte digest", PAGE_UNSUPPORTED;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_method_signingkey_sign_page_message(uint64_t ptr,
                                                                            RustBuffer message,
                                                                            RustCallStatus *st) {
    size_t n;
    uint8_t *m = arg_bytes(message, &n);
    SigningKey *k = handle_use(ptr, H_SIGNINGKEY, st);
    RustBuffer out = RB_NONE;
    const char *reason = "";
    if (k && !m) {
        panic(st, "malformed ByteArray");
    } else if (k) {
        int kind = page_message_kind(m, n, &reason);
        if (kind == PAGE_TRANSACTION) fail(st, KEY_MESSAGE_IS_A_TRANSACTION, "");
        else if (kind < 0) fail(st, KEY_NOT_A_PAGE_MESSAGE, "s", reason);
        else out = signature_bytes(k, m, n);
    }
    free(m);
    handle_release(ptr, H_SIGNINGKEY);
    return out;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_method_signingkey_sign_transaction_message(
    uint64_t ptr, RustBuffer message, RustCallStatus *st) {
    size_t n;
    uint8_t *m = arg_bytes(message, &n);
    SigningKey *k = handle_use(ptr, H_SIGNINGKEY, st);
    RustBuffer out = RB_NONE;
    SolMessage msg;
    const char *reason = "";
    if (k && !m) {
        panic(st, "malformed ByteArray");
    } else if (k && !sol_message_parse(m, n, &msg, &reason)) {
        fail(st, KEY_NOT_A_TRANSACTION_MESSAGE, "s", reason);
    } else if (k) {
        char *signer = b58_encode(k->pk, 32);
        size_t i = 0;
        while (i < msg.num_required && memcmp(msg.keys + 32 * i, k->pk, 32)) i++;
        if (i == msg.num_required) {
            fail(st, KEY_NOT_A_SIGNER, "s", signer);
        } else {
            uint8_t sig[64];
            Writer w = {0};
            crypto_sign_detached(sig, NULL, m, n, k->sk);
            wr_str(&w, signer); /* SignerSignature: signer, signature */
            wr_bytes(&w, sig, 64);
            out = wr_finish(&w);
        }
        free(signer);
    }
    free(m);
    handle_release(ptr, H_SIGNINGKEY);
    return out;
}
