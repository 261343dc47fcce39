/*
 * Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
 * Group E: password sign-in and the password envelope. The sign-in service is not rebuilt, so in
 * place of OPAQUE this runs the plain exchange that stubs/FORMATS.md ("Password sign-in") sets
 * down for this library and the server stand-in alike; the envelope layout is there too.
 */
#include "runtime.h"

#include <stdlib.h>
#include <string.h>

#include <sodium.h>

/* OpaqueException and EnvelopeException tags */
enum { OPAQUE_MALFORMED = 1, OPAQUE_LOGIN_FAILED, OPAQUE_REGISTRATION_FAILED,
       OPAQUE_EMPTY_PASSWORD, OPAQUE_ALREADY_FINISHED };
enum { ENV_MALFORMED = 1, ENV_UNSUPPORTED_VERSION, ENV_WRONG_KEY, ENV_INCONSISTENT_KEY,
       ENV_BAD_IDENTITY };

/* message types of the exchange */
enum { MSG_REG_REQUEST = 1, MSG_REG_RESPONSE, MSG_REG_UPLOAD, MSG_LOGIN_REQUEST,
       MSG_LOGIN_RESPONSE, MSG_LOGIN_FINALIZATION };
#define PBKDF2_ROUNDS 100000
#define LOGIN_REQUEST_BYTES 33
#define LOGIN_RESPONSE_BYTES 97
static const char LOGIN_CONTEXT[] = "raltevio password login v1";
static const char ENVELOPE_INFO[] = "raltevio password envelope v1";

/* ---------------------------------------------------------------- key derivation */

static void hmac256(uint8_t out[32], const uint8_t *key, size_t keylen, const uint8_t *a,
                    size_t alen, const uint8_t *b, size_t blen) {
    crypto_auth_hmacsha256_state s;
    crypto_auth_hmacsha256_init(&s, key, keylen);
    crypto_auth_hmacsha256_update(&s, a, alen);
    crypto_auth_hmacsha256_update(&s, b, blen);
    crypto_auth_hmacsha256_final(&s, out);
    sodium_memzero(&s, sizeof s);
}

/* HKDF-Expand for one 32-byte block: HMAC-SHA256(prk, info || 0x01) */
static void hkdf_expand(uint8_t out[32], const uint8_t prk[32], const char *info) {
    hmac256(out, prk, 32, (const uint8_t *)info, strlen(info), (const uint8_t *)"\x01", 1);
}

/* PBKDF2-HMAC-SHA256(password, salt, PBKDF2_ROUNDS), one 32-byte block */
static void stretch(uint8_t out[32], const char *password, size_t len, const uint8_t salt[32]) {
    crypto_auth_hmacsha256_state key, s;
    uint8_t u[32];
    crypto_auth_hmacsha256_init(&key, (const uint8_t *)password, len);
    s = key;
    crypto_auth_hmacsha256_update(&s, salt, 32);
    crypto_auth_hmacsha256_update(&s, (const uint8_t *)"\0\0\0\1", 4);
    crypto_auth_hmacsha256_final(&s, u);
    memcpy(out, u, 32);
    for (int i = 1; i < PBKDF2_ROUNDS; i++) {
        s = key;
        crypto_auth_hmacsha256_update(&s, u, 32);
        crypto_auth_hmacsha256_final(&s, u);
        for (int j = 0; j < 32; j++) out[j] ^= u[j];
    }
    sodium_memzero(&key, sizeof key);
    sodium_memzero(&s, sizeof s);
    sodium_memzero(u, sizeof u);
}

/* From the password and salt: the login key pair and the export key. */
static void password_keys(const char *password, size_t len, const uint8_t salt[32],
                          uint8_t auth_pk[32], uint8_t auth_sk[64], uint8_t export_key[32]) {
    uint8_t stretched[32], auth_seed[32];
    stretch(stretched, password, len, salt);
    hkdf_expand(auth_seed, stretched, "raltevio password auth key");
    hkdf_expand(export_key, stretched, "raltevio password export key");
    crypto_sign_seed_keypair(auth_pk, auth_sk, auth_seed);
    sodium_memzero(stretched, sizeof stretched);
    sodium_memzero(auth_seed, sizeof auth_seed);
}

/* ---------------------------------------------------------------- objects */

typedef struct Secret32 {
    uint8_t key[32];
} Secret32; /* ExportKey and Dek */

static void secret_destroy(void *p) {
    sodium_memzero(p, sizeof(Secret32));
    free(p);
}

static uint64_t secret_handle(int type, const uint8_t key[32]) {
    Secret32 *s = malloc(sizeof *s);
    if (!s) abort();
    memcpy(s->key, key, 32);
    return handle_new(type, s, secret_destroy);
}

typedef struct PasswordState {
    char *password;
    size_t len;
    uint8_t request[LOGIN_REQUEST_BYTES]; /* the login request, for the transcript */
    int finished;
} PasswordState; /* PasswordLogin and PasswordRegistration */

static void state_destroy(void *p) {
    PasswordState *s = p;
    sodium_memzero(s->password, s->len);
    free(s->password);
    sodium_memzero(s, sizeof *s);
    free(s);
}

/* Starts either exchange: the request, and a state that keeps the password until finish. */
static RustBuffer start(RustBuffer password, int type, RustCallStatus *st) {
    PasswordState *s = calloc(1, sizeof *s);
    if (!s) abort();
    s->password = arg_string(password, &s->len);
    if (!s->len) {
        fail(st, OPAQUE_EMPTY_PASSWORD, "");
        state_destroy(s);
        return RB_NONE;
    }
    size_t request_len = 1;
    if (type == H_PASSWORDLOGIN) {
        s->request[0] = MSG_LOGIN_REQUEST;
        randombytes_buf(s->request + 1, 32);
        request_len = LOGIN_REQUEST_BYTES;
    } else {
        s->request[0] = MSG_REG_REQUEST;
    }
    uint64_t h = handle_new(type, s, state_destroy);
    Writer w = {0};
    wr_bytes(&w, s->request, request_len); /* LoginStart / RegistrationStart: request, handle */
    wr_u64(&w, h);
    return wr_finish(&w);
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_start_password_registration(RustBuffer password,
                                                                         RustCallStatus *st) {
    return start(password, H_PASSWORDREGISTRATION, st);
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_start_password_login(RustBuffer password,
                                                                  RustCallStatus *st) {
    return start(password, H_PASSWORDLOGIN, st);
}

/* The state for its one finish, or NULL after raising the error. */
static PasswordState *finishing(uint64_t ptr, int type, RustCallStatus *st) {
    PasswordState *s = handle_use(ptr, type, st);
    if (s && __atomic_exchange_n(&s->finished, 1, __ATOMIC_SEQ_CST)) {
        fail(st, OPAQUE_ALREADY_FINISHED, "");
        return NULL;
    }
    return s;
}

/* response = 0x02 || salt(32)  ->  upload = 0x03 || salt || auth public key(32), export key */
EXPORT RustBuffer uniffi_raltevio_ffi_fn_method_passwordregistration_finish(uint64_t ptr,
                                                                           ForeignBytes response,
                                                                           RustCallStatus *st) {
    PasswordState *s = finishing(ptr, H_PASSWORDREGISTRATION, st);
    RustBuffer out = RB_NONE;
    if (s && (response.len != 33 || response.data[0] != MSG_REG_RESPONSE)) {
        fail(st, OPAQUE_MALFORMED, "");
    } else if (s) {
        uint8_t upload[65], auth_sk[64], export_key[32];
        upload[0] = MSG_REG_UPLOAD;
        memcpy(upload + 1, response.data + 1, 32);
        password_keys(s->password, s->len, upload + 1, upload + 33, auth_sk, export_key);
        Writer w = {0};
        wr_bytes(&w, upload, sizeof upload); /* RegistrationFinish: upload, exportKey */
        wr_u64(&w, secret_handle(H_EXPORTKEY, export_key));
        out = wr_finish(&w);
        sodium_memzero(auth_sk, sizeof auth_sk);
        sodium_memzero(export_key, sizeof export_key);
    }
    if (s) sodium_memzero(s->password, s->len);
    handle_release(ptr, H_PASSWORDREGISTRATION);
    return out;
}

/* response = 0x05 || salt(32) || auth public key(32) || server nonce(32)
 *   -> finalization = 0x06 || ed25519 signature over (context || request || response) */
EXPORT RustBuffer uniffi_raltevio_ffi_fn_method_passwordlogin_finish(uint64_t ptr,
                                                                    ForeignBytes response,
                                                                    RustCallStatus *st) {
    PasswordState *s = finishing(ptr, H_PASSWORDLOGIN, st);
    RustBuffer out = RB_NONE;
    if (s && (response.len != LOGIN_RESPONSE_BYTES || response.data[0] != MSG_LOGIN_RESPONSE)) {
        fail(st, OPAQUE_MALFORMED, "");
    } else if (s) {
        uint8_t auth_pk[32], auth_sk[64], export_key[32], final[65];
        password_keys(s->password, s->len, response.data + 1, auth_pk, auth_sk, export_key);
        /* The record the server holds names the key this password must make. */
        if (sodium_memcmp(auth_pk, response.data + 33, 32)) {
            fail(st, OPAQUE_LOGIN_FAILED, "");
        } else {
            size_t n = sizeof LOGIN_CONTEXT - 1 + LOGIN_REQUEST_BYTES + LOGIN_RESPONSE_BYTES;
            uint8_t *transcript = malloc(n);
            if (!transcript) abort();
            memcpy(transcript, LOGIN_CONTEXT, sizeof LOGIN_CONTEXT - 1);
            memcpy(transcript + sizeof LOGIN_CONTEXT - 1, s->request, LOGIN_REQUEST_BYTES);
            memcpy(transcript + n - LOGIN_RESPONSE_BYTES, response.data, LOGIN_RESPONSE_BYTES);
            final[0] = MSG_LOGIN_FINALIZATION;
            crypto_sign_detached(final + 1, NULL, transcript, n, auth_sk);
            free(transcript);
            Writer w = {0};
            wr_bytes(&w, final, sizeof final); /* LoginFinish: finalization, exportKey */
            wr_u64(&w, secret_handle(H_EXPORTKEY, export_key));
            out = wr_finish(&w);
        }
        sodium_memzero(auth_sk, sizeof auth_sk);
        sodium_memzero(export_key, sizeof export_key);
    }
    if (s) sodium_memzero(s->password, s->len);
    handle_release(ptr, H_PASSWORDLOGIN);
    return out;
}

/* ---------------------------------------------------------------- envelope */

static char *b64(const uint8_t *p, size_t n) {
    size_t size = sodium_base64_ENCODED_LEN(n, sodium_base64_VARIANT_URLSAFE_NO_PADDING);
    char *s = malloc(size);
    if (!s) abort();
    return sodium_bin2base64(s, size, p, n, sodium_base64_VARIANT_URLSAFE_NO_PADDING);
}

/* base64url, padded or not; NULL if it is not */
static uint8_t *unb64(const char *s, size_t *len) {
    size_t n = strlen(s);
    uint8_t *out = malloc(n + 1);
    if (!out) abort();
    if (sodium_base642bin(out, n + 1, s, n, NULL, len, NULL,
                          sodium_base64_VARIANT_URLSAFE_NO_PADDING) &&
        sodium_base642bin(out, n + 1, s, n, NULL, len, NULL, sodium_base64_VARIANT_URLSAFE)) {
        free(out);
        return NULL;
    }
    return out;
}

/* KEK = HKDF-SHA256(salt, IKM = export key, info) */
static void kek_of(uint8_t kek[32], const uint8_t *salt, size_t salt_len,
                   const uint8_t export_key[32], const char *info) {
    uint8_t prk[32];
    hmac256(prk, salt, salt_len, export_key, 32, NULL, 0);
    hkdf_expand(kek, prk, info);
    sodium_memzero(prk, sizeof prk);
}

#define WRAP_BYTES (1 + AEAD_OVERHEAD + 32)

/* wrap = 0x01 || AEAD_KEK(DEK) with AD the identity; kdf = the KdfParams that name the KEK */
static void write_wrap(Writer *w, const uint8_t dek[32], const uint8_t export_key[32],
                       const char *identity) {
    uint8_t salt[16], kek[32], wrap[WRAP_BYTES];
    randombytes_buf(salt, sizeof salt);
    kek_of(kek, salt, sizeof salt, export_key, ENVELOPE_INFO);
    wrap[0] = 1;
    aead_seal(wrap + 1, dek, 32, (const uint8_t *)identity, strlen(identity), kek);
    char *wrap_s = b64(wrap, sizeof wrap), *salt_s = b64(salt, sizeof salt);
    wr_str(w, wrap_s);
    wr_str(w, "HKDF-SHA256"); /* KdfParams: alg, salt, info, version */
    wr_str(w, salt_s);
    wr_str(w, ENVELOPE_INFO);
    wr_u32(w, 1);
    free(wrap_s);
    free(salt_s);
    sodium_memzero(kek, sizeof kek);
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_seal_password_envelope(uint64_t key,
                                                                    uint64_t exportKey,
                                                                    RustBuffer identityAddress,
                                                                    RustCallStatus *st) {
    char *identity = arg_string(identityAddress, NULL);
    SigningKey *k = handle_use(key, H_SIGNINGKEY, st);
    Secret32 *ek = k ? handle_use(exportKey, H_EXPORTKEY, st) : NULL;
    size_t id_len = strlen(identity);
    RustBuffer out = RB_NONE;
    if (ek && id_len > 255) {
        fail(st, ENV_MALFORMED, "s", "the identity address is too long");
    } else if (ek) {
        /* blob = 0x01 || identity length || identity || public key || AEAD_DEK(seed), with AD all
         * that comes before the AEAD */
        size_t head = 2 + id_len + 32;
        uint8_t *blob = malloc(head + AEAD_OVERHEAD + 32), dek[32];
        if (!blob) abort();
        blob[0] = 1;
        blob[1] = (uint8_t)id_len;
        memcpy(blob + 2, identity, id_len);
        memcpy(blob + 2 + id_len, k->pk, 32);
        randombytes_buf(dek, sizeof dek);
        aead_seal(blob + head, k->sk, 32, blob, head, dek);
        char *blob_s = b64(blob, head + AEAD_OVERHEAD + 32);
        Writer w = {0};
        wr_str(&w, blob_s); /* SealedEnvelope: blob, then wrap and kdf, envelopeVersion */
        write_wrap(&w, dek, ek->key, identity);
        wr_u32(&w, 1);
        out = wr_finish(&w);
        free(blob_s);
        free(blob);
        sodium_memzero(dek, sizeof dek);
    }
    free(identity);
    handle_release(key, H_SIGNINGKEY);
    handle_release(exportKey, H_EXPORTKEY);
    return out;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_wrap_dek_for_password(uint64_t dek,
                                                                   uint64_t exportKey,
                                                                   RustBuffer identityAddress,
                                                                   RustCallStatus *st) {
    char *identity = arg_string(identityAddress, NULL);
    Secret32 *d = handle_use(dek, H_DEK, st);
    Secret32 *ek = d ? handle_use(exportKey, H_EXPORTKEY, st) : NULL;
    RustBuffer out = RB_NONE;
    if (ek) {
        Writer w = {0};
        write_wrap(&w, d->key, ek->key, identity); /* WrappedDek: wrap, kdf */
        out = wr_finish(&w);
    }
    free(identity);
    handle_release(dek, H_DEK);
    handle_release(exportKey, H_EXPORTKEY);
    return out;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_open_password_envelope(
    RustBuffer blob, RustBuffer wrap, RustBuffer kdf, int32_t envelopeVersion, uint64_t exportKey,
    RustBuffer identityAddress, RustCallStatus *st) {
    char *blob_s = arg_string(blob, NULL), *wrap_s = arg_string(wrap, NULL);
    char *identity = arg_string(identityAddress, NULL);
    Reader r = rd_open(kdf);
    char *alg = rd_str(&r), *salt_s = rd_str(&r), *info = rd_str(&r);
    uint32_t kdf_version = rd_u32(&r);
    int kdf_ok = rd_done(&r);
    rd_close(&r);
    Secret32 *ek = handle_use(exportKey, H_EXPORTKEY, st);
    size_t blob_len = 0, wrap_len = 0, salt_len = 0, id_len = strlen(identity);
    uint8_t *b = NULL, *wr = NULL, *salt = NULL, kek[32], dek[32], seed[32], pk[32], sk[64];
    RustBuffer out = RB_NONE;
    if (!ek) {
    } else if (!kdf_ok) {
        panic(st, "malformed KdfParams");
    } else if (envelopeVersion != 1 || kdf_version != 1 || strcmp(alg, "HKDF-SHA256")) {
        fail(st, ENV_UNSUPPORTED_VERSION, "");
    } else if (!(b = unb64(blob_s, &blob_len)) || !(wr = unb64(wrap_s, &wrap_len)) ||
               !(salt = unb64(salt_s, &salt_len))) {
        fail(st, ENV_MALFORMED, "s", "the blob, wrap or salt is not base64url");
    } else if (blob_len < 2 || wrap_len < 1) {
        fail(st, ENV_MALFORMED, "s", "the blob or wrap is cut short");
    } else if (b[0] != 1 || wr[0] != 1) {
        fail(st, ENV_UNSUPPORTED_VERSION, "");
    } else if (blob_len != 2 + (size_t)b[1] + 32 + AEAD_OVERHEAD + 32 || wrap_len != WRAP_BYTES) {
        fail(st, ENV_MALFORMED, "s", "the blob or wrap has the wrong length");
    } else if (b[1] != id_len || memcmp(b + 2, identity, id_len)) {
        fail(st, ENV_BAD_IDENTITY, "");
    } else {
        size_t head = 2 + id_len + 32;
        kek_of(kek, salt, salt_len, ek->key, info);
        if (!aead_open(dek, wr + 1, wrap_len - 1, (const uint8_t *)identity, id_len, kek) ||
            !aead_open(seed, b + head, blob_len - head, b, head, dek)) {
            fail(st, ENV_WRONG_KEY, "");
        } else {
            crypto_sign_seed_keypair(pk, sk, seed);
            if (memcmp(pk, b + 2 + id_len, 32)) {
                fail(st, ENV_INCONSISTENT_KEY, "");
            } else {
                Writer w = {0};
                wr_u64(&w, signing_key_handle(seed)); /* OpenedEnvelope: key, dek */
                wr_u64(&w, secret_handle(H_DEK, dek));
                out = wr_finish(&w);
            }
        }
        sodium_memzero(kek, sizeof kek);
        sodium_memzero(dek, sizeof dek);
        sodium_memzero(seed, sizeof seed);
        sodium_memzero(sk, sizeof sk);
    }
    free(b);
    free(wr);
    free(salt);
    free(alg);
    free(salt_s);
    free(info);
    free(blob_s);
    free(wrap_s);
    free(identity);
    handle_release(exportKey, H_EXPORTKEY);
    return out;
}
