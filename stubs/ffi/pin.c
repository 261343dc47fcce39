/*
 * Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
 * Group D: the PIN vault. A random 32-byte wrapping key W seals the signing key (the sealed form
 * of SigningKey.seal); W itself is sealed under Argon2id(PIN, salt, cost). Both blobs stay on the
 * device, so their layout is private to this library:
 *   pinSealedWrappingKey = 0x01 || nonce(12) || ChaCha20-Poly1305(W) with AD "raltevio pin v1"
 *   sealedKey            = 0x01 || nonce(12) || ChaCha20-Poly1305(ed25519 seed) under W
 */
#include "runtime.h"

#include <stdlib.h>
#include <string.h>

#include <sodium.h>

/* PinException tags (FfiConverterTypePinError.kt) */
enum { PIN_TOO_SHORT = 1, PIN_WRONG_SALT_LENGTH, PIN_BAD_COST, PIN_RANDOMNESS, PIN_NOT_A_PIN_BLOB,
       PIN_NOT_A_SEALED_KEY, PIN_WRONG_PIN };

#define PIN_MINIMUM 6 /* the UI asks for at least six digits (SubmitRules.kt) */
#define SALT_BYTES 16
#define PIN_BLOB_BYTES (1 + AEAD_OVERHEAD + 32)
static const uint8_t PIN_AD[] = "raltevio pin v1";

/* Argon2id at OWASP's smallest recommended cost: 19 MiB, 2 passes, 1 lane. */
EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_default_pin_cost(RustCallStatus *st) {
    (void)st;
    Writer w = {0};
    wr_u32(&w, 19456); /* PinCost: memoryKib, iterations, parallelism */
    wr_u32(&w, 2);
    wr_u32(&w, 1);
    return wr_finish(&w);
}

typedef struct PinArgs {
    char *pin;
    size_t pin_len;
    uint8_t *salt;
    size_t salt_len;
    uint32_t memory_kib, iterations, parallelism;
    int cost_ok;
} PinArgs;

static PinArgs pin_args(RustBuffer pin, RustBuffer salt, RustBuffer cost) {
    PinArgs a = {0};
    a.pin = arg_string(pin, &a.pin_len);
    a.salt = arg_bytes(salt, &a.salt_len);
    Reader r = rd_open(cost);
    a.memory_kib = rd_u32(&r);
    a.iterations = rd_u32(&r);
    a.parallelism = rd_u32(&r);
    a.cost_ok = rd_done(&r);
    rd_close(&r);
    return a;
}

static void pin_args_free(PinArgs *a) {
    sodium_memzero(a->pin, a->pin_len);
    free(a->pin);
    free(a->salt);
}

/* The checks both directions share, then the key that seals W; 0 after raising the error. */
static int pin_key(PinArgs *a, uint8_t key[32], RustCallStatus *st) {
    size_t chars = 0;
    for (size_t i = 0; i < a->pin_len; i++) chars += (a->pin[i] & 0xc0) != 0x80;
    if (!a->salt || !a->cost_ok) {
        panic(st, "malformed argument");
    } else if (chars < PIN_MINIMUM) {
        fail(st, PIN_TOO_SHORT, "uu", (uint32_t)chars, (uint32_t)PIN_MINIMUM);
    } else if (a->salt_len != SALT_BYTES) {
        fail(st, PIN_WRONG_SALT_LENGTH, "uu", (uint32_t)a->salt_len, (uint32_t)SALT_BYTES);
    } else if (a->parallelism != 1) {
        fail(st, PIN_BAD_COST, "s", "only one lane (parallelism 1) is supported");
    } else if (a->iterations < crypto_pwhash_argon2id_OPSLIMIT_MIN || a->iterations > 64) {
        fail(st, PIN_BAD_COST, "s", "iterations out of range 1..64");
    } else if (a->memory_kib < 8 || a->memory_kib > 4u << 20) {
        fail(st, PIN_BAD_COST, "s", "memory out of range 8 KiB..4 GiB");
    } else if (crypto_pwhash(key, 32, a->pin, a->pin_len, a->salt, a->iterations,
                             (size_t)a->memory_kib * 1024, crypto_pwhash_ALG_ARGON2ID13)) {
        fail(st, PIN_BAD_COST, "s", "Argon2id could not run at this cost");
    } else {
        return 1;
    }
    return 0;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_seal_key_under_pin(uint64_t key, RustBuffer pin,
                                                                RustBuffer salt, RustBuffer cost,
                                                                RustCallStatus *st) {
    PinArgs a = pin_args(pin, salt, cost);
    SigningKey *k = handle_use(key, H_SIGNINGKEY, st);
    uint8_t kek[32], w[32], pin_blob[PIN_BLOB_BYTES], sealed[SEALED_KEY_BYTES];
    RustBuffer out = RB_NONE;
    if (k && pin_key(&a, kek, st)) {
        randombytes_buf(w, sizeof w);
        pin_blob[0] = 1;
        aead_seal(pin_blob + 1, w, 32, PIN_AD, sizeof PIN_AD - 1, kek);
        key_seal(k, w, sealed);
        Writer wr = {0};
        /* PinSealedKey: pinSealedWrappingKey, sealedKey */
        wr_bytes(&wr, pin_blob, sizeof pin_blob);
        wr_bytes(&wr, sealed, sizeof sealed);
        out = wr_finish(&wr);
        sodium_memzero(w, sizeof w);
        sodium_memzero(kek, sizeof kek);
    }
    pin_args_free(&a);
    handle_release(key, H_SIGNINGKEY);
    return out;
}

EXPORT uint64_t uniffi_raltevio_ffi_fn_func_open_key_under_pin(RustBuffer sealed, RustBuffer pin,
                                                              RustBuffer salt, RustBuffer cost,
                                                              RustCallStatus *st) {
    Reader r = rd_open(sealed);
    size_t pin_blob_len, key_blob_len;
    const uint8_t *pin_blob = rd_bytes(&r, &pin_blob_len), *key_blob = rd_bytes(&r, &key_blob_len);
    PinArgs a = pin_args(pin, salt, cost);
    uint8_t kek[32], w[32], seed[32];
    const char *reason = "";
    uint64_t h = 0;
    if (!rd_done(&r)) {
        panic(st, "malformed PinSealedKey");
    } else if (pin_key(&a, kek, st)) {
        if (pin_blob_len != PIN_BLOB_BYTES || pin_blob[0] != 1) {
            fail(st, PIN_NOT_A_PIN_BLOB, "s", pin_blob_len != PIN_BLOB_BYTES
                                                  ? "not the length of a PIN-sealed key"
                                                  : "an unknown version");
        } else if (!aead_open(w, pin_blob + 1, pin_blob_len - 1, PIN_AD, sizeof PIN_AD - 1, kek)) {
            fail(st, PIN_WRONG_PIN, "");
        } else {
            int opened = key_unseal(key_blob, key_blob_len, w, seed, &reason);
            if (opened < 0) fail(st, PIN_NOT_A_SEALED_KEY, "s", reason);
            else if (!opened)
                fail(st, PIN_NOT_A_SEALED_KEY, "s", "it does not open with its wrapping key");
            else h = signing_key_handle(seed);
        }
        sodium_memzero(kek, sizeof kek);
        sodium_memzero(w, sizeof w);
        sodium_memzero(seed, sizeof seed);
    }
    rd_close(&r);
    pin_args_free(&a);
    return h;
}
