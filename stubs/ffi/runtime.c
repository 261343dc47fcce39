/*
 * Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
 * The shared runtime (runtime.h says what each helper does) and group A of the ABI: the RustBuffer
 * functions, the contract version, every checksum the bindings check, clone/free for the six
 * object types and the future symbols that JNA binds but nothing calls.
 */
#include "runtime.h"

#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>

#include <sodium.h>

uint8_t SYSTEM_PROGRAM[32], TOKEN_PROGRAM[32], TOKEN_2022_PROGRAM[32], ATA_PROGRAM[32],
    METADATA_PROGRAM[32];

static void program_id(uint8_t out[32], const char *b58) {
    if (!addr_decode(b58, out)) abort();
}

__attribute__((constructor)) static void runtime_init(void) {
    if (sodium_init() < 0) abort();
    program_id(SYSTEM_PROGRAM, "11111111111111111111111111111111");
    program_id(TOKEN_PROGRAM, "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA");
    program_id(TOKEN_2022_PROGRAM, "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb");
    program_id(ATA_PROGRAM, "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL");
    program_id(METADATA_PROGRAM, "metaqbxxUerdq28cj1RbAWkYQm3ybzjb6a8bt518x1s");
}

/* ---------------------------------------------------------------- RustBuffers */

RustBuffer rb_new(const void *data, size_t len) {
    uint8_t *p = calloc(len ? len : 1, 1);
    if (!p) abort(); /* Kotlin cannot take a NULL buffer back; out of memory ends the process */
    if (data && len) memcpy(p, data, len);
    return (RustBuffer){len ? len : 1, len, p};
}

void rb_drop(RustBuffer buf) {
    if (buf.data) {
        sodium_memzero(buf.data, buf.len);
        free(buf.data);
    }
}

RustBuffer rb_string(const char *s) { return rb_new(s, strlen(s)); }

EXPORT RustBuffer ffi_raltevio_ffi_rustbuffer_alloc(int64_t size, RustCallStatus *st) {
    if (size < 0 || size > INT32_MAX) {
        panic(st, "rustbuffer_alloc: bad size");
        return RB_NONE;
    }
    return rb_new(NULL, (size_t)size);
}

EXPORT RustBuffer ffi_raltevio_ffi_rustbuffer_from_bytes(ForeignBytes bytes, RustCallStatus *st) {
    if (bytes.len < 0 || (bytes.len && !bytes.data)) {
        panic(st, "rustbuffer_from_bytes: bad bytes");
        return RB_NONE;
    }
    return rb_new(bytes.data, (size_t)bytes.len);
}

EXPORT void ffi_raltevio_ffi_rustbuffer_free(RustBuffer buf, RustCallStatus *st) {
    (void)st;
    rb_drop(buf);
}

EXPORT RustBuffer ffi_raltevio_ffi_rustbuffer_reserve(RustBuffer buf, int64_t additional,
                                                      RustCallStatus *st) {
    if (additional < 0 || buf.len + (uint64_t)additional > INT32_MAX) {
        rb_drop(buf);
        panic(st, "rustbuffer_reserve: bad size");
        return RB_NONE;
    }
    size_t need = buf.len + (size_t)additional;
    if (buf.data && buf.capacity >= need) return buf;
    uint8_t *p = calloc(need ? need : 1, 1);
    if (!p) abort();
    if (buf.data) memcpy(p, buf.data, buf.len);
    uint64_t len = buf.len;
    rb_drop(buf);
    return (RustBuffer){need ? need : 1, len, p};
}

/* ---------------------------------------------------------------- writer */

void wr_raw(Writer *w, const void *p, size_t n) {
    if (w->len + n > w->cap) {
        size_t cap = w->cap ? w->cap * 2 : 64;
        while (cap < w->len + n) cap *= 2;
        uint8_t *d = realloc(w->data, cap);
        if (!d) abort();
        w->data = d;
        w->cap = cap;
    }
    if (n) memcpy(w->data + w->len, p, n);
    w->len += n;
}

void wr_u8(Writer *w, uint8_t v) { wr_raw(w, &v, 1); }

void wr_u16(Writer *w, uint16_t v) {
    uint8_t b[2] = {v >> 8, v};
    wr_raw(w, b, 2);
}

void wr_u32(Writer *w, uint32_t v) {
    uint8_t b[4] = {v >> 24, v >> 16, v >> 8, v};
    wr_raw(w, b, 4);
}

void wr_u64(Writer *w, uint64_t v) {
    wr_u32(w, (uint32_t)(v >> 32));
    wr_u32(w, (uint32_t)v);
}

void wr_f64(Writer *w, double v) {
    uint64_t bits;
    memcpy(&bits, &v, 8);
    wr_u64(w, bits);
}

void wr_bytes(Writer *w, const void *p, size_t n) {
    wr_u32(w, (uint32_t)n);
    wr_raw(w, p, n);
}

void wr_str(Writer *w, const char *s) { wr_bytes(w, s, strlen(s)); }

RustBuffer wr_finish(Writer *w) {
    RustBuffer b = rb_new(w->data, w->len);
    wr_discard(w);
    return b;
}

void wr_discard(Writer *w) {
    if (w->data) {
        sodium_memzero(w->data, w->cap);
        free(w->data);
    }
    memset(w, 0, sizeof *w);
}

/* ---------------------------------------------------------------- reader */

Reader rd_open(RustBuffer buf) { return (Reader){buf, 0, buf.data == NULL && buf.len}; }

static const uint8_t *rd_take(Reader *r, size_t n) {
    if (r->bad || r->buf.len - r->pos < n) {
        r->bad = 1;
        return NULL;
    }
    const uint8_t *p = r->buf.data + r->pos;
    r->pos += n;
    return p;
}

uint8_t rd_u8(Reader *r) {
    const uint8_t *p = rd_take(r, 1);
    return p ? p[0] : 0;
}

uint16_t rd_u16(Reader *r) {
    const uint8_t *p = rd_take(r, 2);
    return p ? (uint16_t)(p[0] << 8 | p[1]) : 0;
}

uint32_t rd_u32(Reader *r) {
    const uint8_t *p = rd_take(r, 4);
    return p ? (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3] : 0;
}

uint64_t rd_u64(Reader *r) {
    uint64_t hi = rd_u32(r);
    return hi << 32 | rd_u32(r);
}

double rd_f64(Reader *r) {
    uint64_t bits = rd_u64(r);
    double v;
    memcpy(&v, &bits, 8);
    return v;
}

const uint8_t *rd_bytes(Reader *r, size_t *len) {
    int32_t n = (int32_t)rd_u32(r);
    if (n < 0) r->bad = 1;
    const uint8_t *p = rd_take(r, r->bad ? 0 : (size_t)n);
    *len = p ? (size_t)n : 0;
    return p ? p : (const uint8_t *)"";
}

char *rd_str(Reader *r) {
    size_t n;
    const uint8_t *p = rd_bytes(r, &n);
    char *s = malloc(n + 1);
    if (!s) abort();
    memcpy(s, p, n);
    s[n] = 0;
    return s;
}

int rd_done(Reader *r) { return !r->bad && r->pos == r->buf.len; }

void rd_close(Reader *r) {
    rb_drop(r->buf);
    r->buf = RB_NONE;
}

char *arg_string(RustBuffer buf, size_t *len) {
    char *s = malloc(buf.len + 1);
    if (!s) abort();
    if (buf.len) memcpy(s, buf.data, buf.len);
    s[buf.len] = 0;
    if (len) *len = buf.len;
    rb_drop(buf);
    return s;
}

uint8_t *arg_bytes(RustBuffer buf, size_t *len) {
    Reader r = rd_open(buf);
    const uint8_t *p = rd_bytes(&r, len);
    uint8_t *out = NULL;
    if (rd_done(&r)) {
        out = malloc(*len ? *len : 1);
        if (!out) abort();
        memcpy(out, p, *len);
    }
    rd_close(&r);
    return out;
}

/* ---------------------------------------------------------------- call status */

void fail(RustCallStatus *st, int32_t tag, const char *fmt, ...) {
    Writer w = {0};
    va_list ap;
    wr_u32(&w, (uint32_t)tag);
    va_start(ap, fmt);
    for (const char *f = fmt; *f; f++) {
        switch (*f) {
        case 's': wr_str(&w, va_arg(ap, const char *)); break;
        case 'u': wr_u32(&w, va_arg(ap, uint32_t)); break;
        case 'U': wr_u64(&w, va_arg(ap, uint64_t)); break;
        case 'b': wr_u8(&w, (uint8_t)va_arg(ap, int)); break;
        case 'f': wr_f64(&w, va_arg(ap, double)); break;
        default: abort();
        }
    }
    va_end(ap);
    st->code = 1;
    st->error_buf = wr_finish(&w);
}

void panic(RustCallStatus *st, const char *msg) {
    st->code = 2;
    st->error_buf = rb_string(msg);
}

/* ---------------------------------------------------------------- handles */

/* A handle is (generation << 32 | slot + 1), so it is never 0 and a freed slot's old handles stop
 * working when the slot is reused. Each live object counts its references: clone adds one, and
 * free, a consumed method receiver and a consumed object argument each drop one. */
typedef struct Slot {
    uint32_t gen, refs;
    int type;
    void *obj;
    void (*destroy)(void *);
} Slot;

static pthread_mutex_t handles_lock = PTHREAD_MUTEX_INITIALIZER;
static Slot *slots;
static size_t slot_count, slot_cap;

static Slot *slot_of(uint64_t h, int type) {
    uint32_t index = (uint32_t)h, gen = (uint32_t)(h >> 32);
    if (index == 0 || index > slot_count) return NULL;
    Slot *s = &slots[index - 1];
    return s->refs && s->gen == gen && s->type == type ? s : NULL;
}

uint64_t handle_new(int type, void *obj, void (*destroy)(void *)) {
    pthread_mutex_lock(&handles_lock);
    size_t i = 0;
    while (i < slot_count && slots[i].refs) i++;
    if (i == slot_count) {
        if (slot_count == slot_cap) {
            size_t cap = slot_cap ? slot_cap * 2 : 64;
            Slot *grown = realloc(slots, cap * sizeof *slots);
            if (!grown) abort();
            memset(grown + slot_cap, 0, (cap - slot_cap) * sizeof *slots);
            slots = grown;
            slot_cap = cap;
        }
        slot_count++;
    }
    Slot *s = &slots[i];
    s->gen++;
    if (s->gen == 0) s->gen = 1;
    s->refs = 1;
    s->type = type;
    s->obj = obj;
    s->destroy = destroy;
    uint64_t h = (uint64_t)s->gen << 32 | (uint64_t)(i + 1);
    pthread_mutex_unlock(&handles_lock);
    return h;
}

void *handle_get(uint64_t h, int type) {
    pthread_mutex_lock(&handles_lock);
    Slot *s = slot_of(h, type);
    void *obj = s ? s->obj : NULL;
    pthread_mutex_unlock(&handles_lock);
    return obj;
}

void handle_release(uint64_t h, int type) {
    void *obj = NULL;
    void (*destroy)(void *) = NULL;
    pthread_mutex_lock(&handles_lock);
    Slot *s = slot_of(h, type);
    if (s && --s->refs == 0) {
        obj = s->obj;
        destroy = s->destroy;
        s->obj = NULL;
    }
    pthread_mutex_unlock(&handles_lock);
    if (destroy) destroy(obj);
}

void *handle_use(uint64_t h, int type, RustCallStatus *st) {
    void *obj = handle_get(h, type);
    if (!obj) panic(st, "not a live handle of this object type");
    return obj;
}

static uint64_t handle_clone(uint64_t h, int type, RustCallStatus *st) {
    pthread_mutex_lock(&handles_lock);
    Slot *s = slot_of(h, type);
    if (s) s->refs++;
    pthread_mutex_unlock(&handles_lock);
    if (!s) panic(st, "clone of a handle that is not live");
    return s ? h : 0;
}

#define OBJECT(name, type)                                                                      \
    EXPORT uint64_t uniffi_raltevio_ffi_fn_clone_##name(uint64_t h, RustCallStatus *st) {        \
        return handle_clone(h, type, st);                                                       \
    }                                                                                           \
    EXPORT void uniffi_raltevio_ffi_fn_free_##name(uint64_t h, RustCallStatus *st) {            \
        (void)st;                                                                               \
        handle_release(h, type);                                                                \
    }
OBJECT(seed, H_SEED)
OBJECT(signingkey, H_SIGNINGKEY)
OBJECT(dek, H_DEK)
OBJECT(exportkey, H_EXPORTKEY)
OBJECT(passwordlogin, H_PASSWORDLOGIN)
OBJECT(passwordregistration, H_PASSWORDREGISTRATION)

/* ---------------------------------------------------------------- contract and checksums */

EXPORT uint32_t ffi_raltevio_ffi_uniffi_contract_version(void) { return 30; }

/* The values the bindings were generated with (Raltevio_ffi.kt, uniffiCheckApiChecksums),
 * returned zero-extended in a 32-bit register. */
#define CHECKSUM(name, value) \
    EXPORT uint32_t uniffi_raltevio_ffi_checksum_##name(void) { return value; }
CHECKSUM(func_address_from_public_key, 52317)
CHECKSUM(func_inspect_address, 10762)
CHECKSUM(func_derive_key_link_address, 35030)
CHECKSUM(func_read_identity_card_for_key, 61652)
CHECKSUM(func_read_key_link, 64369)
CHECKSUM(func_core_asset_in_collection, 43002)
CHECKSUM(func_derive_metadata_address, 18803)
CHECKSUM(func_token_metadata_in_collection, 38670)
CHECKSUM(func_check_page_message, 18589)
CHECKSUM(func_complete_page_transaction, 14533)
CHECKSUM(func_compose_page_sign_in, 4721)
CHECKSUM(func_page_message_is_transaction, 59694)
CHECKSUM(func_review_page_transaction, 65070)
CHECKSUM(func_open_password_envelope, 30743)
CHECKSUM(func_seal_password_envelope, 47789)
CHECKSUM(func_start_password_login, 44860)
CHECKSUM(func_start_password_registration, 40653)
CHECKSUM(func_wrap_dek_for_password, 28938)
CHECKSUM(func_default_pin_cost, 12124)
CHECKSUM(func_open_key_under_pin, 1715)
CHECKSUM(func_seal_key_under_pin, 42060)
CHECKSUM(func_curve_spot_price_sol, 54814)
CHECKSUM(func_derive_program_address, 39849)
CHECKSUM(func_parse_curve_state, 16952)
CHECKSUM(func_parse_mint, 23896)
CHECKSUM(func_parse_token_account, 35509)
CHECKSUM(func_value_portfolio, 34497)
CHECKSUM(func_check_sponsored_cancel_rotation, 43850)
CHECKSUM(func_complete_transaction_request, 37429)
CHECKSUM(func_parse_solana_pay_uri, 14732)
CHECKSUM(func_review_transaction_request, 43256)
CHECKSUM(func_check_sponsored_move_to_balance, 60363)
CHECKSUM(func_check_sponsored_rotation, 44751)
CHECKSUM(func_check_sponsored_verified_pass, 7285)
CHECKSUM(func_check_sponsored_withdraw, 64578)
CHECKSUM(func_derive_community_vault_address, 1383)
CHECKSUM(func_derive_economics_config_address, 5634)
CHECKSUM(func_derive_reputation_address, 58620)
CHECKSUM(func_derive_sas_credential_address, 20754)
CHECKSUM(func_derive_verification_config_address, 37301)
CHECKSUM(func_derive_verified_attestation_address, 59701)
CHECKSUM(func_read_reputation, 63965)
CHECKSUM(func_read_verification_config, 44241)
CHECKSUM(func_read_verified_pass, 27021)
CHECKSUM(func_read_withdrawal_terms, 17126)
CHECKSUM(func_check_swap_composition, 13330)
CHECKSUM(func_derive_associated_token_address, 60891)
CHECKSUM(func_derive_purse_address, 56618)
CHECKSUM(func_key_priority_fee_cap_lamports, 27801)
CHECKSUM(func_measure_transaction, 5112)
CHECKSUM(func_parse_address_lookup_table, 32426)
CHECKSUM(func_withdraw_bonn_instruction, 6582)
CHECKSUM(func_create_token_account_instruction, 19235)
CHECKSUM(func_derive_token_account_address, 48196)
CHECKSUM(func_memo_instruction, 24515)
CHECKSUM(func_system_transfer_instruction, 36535)
CHECKSUM(func_token_account_rent_bytes, 62651)
CHECKSUM(func_token_transfer_instruction, 39910)
CHECKSUM(func_assemble_transaction, 60068)
CHECKSUM(func_build_transaction_message, 51412)
CHECKSUM(func_message_signers, 35885)
CHECKSUM(func_sign_transaction, 59293)
CHECKSUM(method_seed_derive_solana_key, 38077)
CHECKSUM(method_seed_reveal_phrase_once, 62114)
CHECKSUM(method_seed_word_count, 61312)
CHECKSUM(method_signingkey_public_key, 53524)
CHECKSUM(method_signingkey_seal, 58412)
CHECKSUM(method_signingkey_sign_message, 5010)
CHECKSUM(method_signingkey_sign_page_message, 22447)
CHECKSUM(method_signingkey_sign_transaction_message, 65003)
CHECKSUM(method_passwordlogin_finish, 61754)
CHECKSUM(method_passwordregistration_finish, 41370)
CHECKSUM(constructor_seed_generate, 14276)
CHECKSUM(constructor_seed_import_phrase, 29405)
CHECKSUM(constructor_signingkey_generate, 20109)
CHECKSUM(constructor_signingkey_unseal, 47710)

/* ---------------------------------------------------------------- futures */

/* No exported function is async, so no future handle is ever made; these exist because JNA binds
 * every declared symbol. */
typedef void (*FutureCallback)(uint64_t data, int8_t poll_result);
#define FUTURE(suffix, type, zero)                                                              \
    EXPORT void ffi_raltevio_ffi_rust_future_poll_##suffix(uint64_t h, FutureCallback cb,      \
                                                          int64_t data) {                       \
        (void)h;                                                                                \
        if (cb) cb((uint64_t)data, 0);                                                          \
    }                                                                                           \
    EXPORT void ffi_raltevio_ffi_rust_future_cancel_##suffix(uint64_t h) { (void)h; }           \
    EXPORT void ffi_raltevio_ffi_rust_future_free_##suffix(uint64_t h) { (void)h; }             \
    EXPORT type ffi_raltevio_ffi_rust_future_complete_##suffix(uint64_t h, RustCallStatus *st) { \
        (void)h;                                                                                \
        panic(st, "the stand-in has no futures");                                               \
        return zero;                                                                            \
    }
FUTURE(u8, uint8_t, 0)
FUTURE(i8, int8_t, 0)
FUTURE(u16, uint16_t, 0)
FUTURE(i16, int16_t, 0)
FUTURE(u32, int32_t, 0)
FUTURE(i32, int32_t, 0)
FUTURE(u64, int64_t, 0)
FUTURE(i64, int64_t, 0)
FUTURE(f32, float, 0)
FUTURE(f64, double, 0)
FUTURE(rust_buffer, RustBuffer, RB_NONE)

EXPORT void ffi_raltevio_ffi_rust_future_poll_void(uint64_t h, FutureCallback cb, int64_t data) {
    (void)h;
    if (cb) cb((uint64_t)data, 0);
}
EXPORT void ffi_raltevio_ffi_rust_future_cancel_void(uint64_t h) { (void)h; }
EXPORT void ffi_raltevio_ffi_rust_future_free_void(uint64_t h) { (void)h; }
EXPORT void ffi_raltevio_ffi_rust_future_complete_void(uint64_t h, RustCallStatus *st) {
    (void)h;
    panic(st, "the stand-in has no futures");
}

/* ---------------------------------------------------------------- base58 */

static const char B58[] = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

char *b58_encode(const uint8_t *p, size_t n) {
    size_t zeros = 0;
    while (zeros < n && p[zeros] == 0) zeros++;
    size_t size = (n - zeros) * 138 / 100 + 1;
    uint8_t *digits = calloc(size, 1);
    if (!digits) abort();
    size_t used = 0;
    for (size_t i = zeros; i < n; i++) {
        unsigned carry = p[i];
        size_t j = 0;
        for (; j < used || carry; j++) {
            carry += 256u * digits[j];
            digits[j] = carry % 58;
            carry /= 58;
        }
        used = j;
    }
    char *s = malloc(zeros + used + 1);
    if (!s) abort();
    memset(s, '1', zeros);
    for (size_t i = 0; i < used; i++) s[zeros + i] = B58[digits[used - 1 - i]];
    s[zeros + used] = 0;
    free(digits);
    return s;
}

int b58_decode(const char *s, size_t n, uint8_t *out, size_t outcap, size_t *outlen, size_t *bad) {
    size_t zeros = 0;
    while (zeros < n && s[zeros] == '1') zeros++;
    size_t size = (n - zeros) * 733 / 1000 + 1;
    uint8_t *bytes = calloc(size, 1); /* little-endian while building */
    if (!bytes) abort();
    size_t used = 0;
    for (size_t i = zeros; i < n; i++) {
        const char *d = s[i] ? strchr(B58, s[i]) : NULL;
        if (!d) {
            free(bytes);
            *bad = i;
            return 0;
        }
        unsigned carry = (unsigned)(d - B58);
        size_t j = 0;
        for (; j < used || carry; j++) {
            carry += 58u * bytes[j];
            bytes[j] = carry & 0xff;
            carry >>= 8;
        }
        used = j;
    }
    *outlen = zeros + used;
    if (*outlen <= outcap) {
        memset(out, 0, zeros);
        for (size_t i = 0; i < used; i++) out[zeros + i] = bytes[used - 1 - i];
    }
    free(bytes);
    *bad = (size_t)-1;
    return 1;
}

int addr_decode(const char *s, uint8_t out[32]) {
    size_t len, bad;
    return b58_decode(s, strlen(s), out, 32, &len, &bad) && len == 32;
}

const char *addr_parse(const char *s, uint8_t out[32]) {
    size_t len, bad;
    if (!*s) return "empty";
    if (!b58_decode(s, strlen(s), out, 32, &len, &bad)) return "not base58";
    return len == 32 ? NULL : "not 32 bytes";
}

/* ---------------------------------------------------------------- on-curve test */

/* Arithmetic mod p = 2^255 - 19 in five 51-bit limbs, just enough for Solana's on-curve test:
 * a compressed Edwards y (top bit ignored, not reduced first) is a point when
 * (y^2 - 1) / (d y^2 + 1) is a square mod p. libsodium's point check also demands the prime-order
 * subgroup, which is not the same test. */
typedef uint64_t fe[5];
#define MASK51 ((1ULL << 51) - 1)
static const fe FE_D = {929955233495203ULL, 466365720129213ULL, 1662059464998953ULL,
                        2033849074728123ULL, 1442794654840575ULL};

static uint64_t load64(const uint8_t *p) {
    uint64_t v = 0;
    for (int i = 7; i >= 0; i--) v = v << 8 | p[i];
    return v;
}

static void fe_frombytes(fe h, const uint8_t s[32]) {
    h[0] = load64(s) & MASK51;
    h[1] = (load64(s + 6) >> 3) & MASK51;
    h[2] = (load64(s + 12) >> 6) & MASK51;
    h[3] = (load64(s + 19) >> 1) & MASK51;
    h[4] = (load64(s + 24) >> 12) & MASK51;
}

static void fe_carry(fe h) {
    for (int i = 0; i < 4; i++) {
        h[i + 1] += h[i] >> 51;
        h[i] &= MASK51;
    }
    h[0] += 19 * (h[4] >> 51);
    h[4] &= MASK51;
    h[1] += h[0] >> 51;
    h[0] &= MASK51;
}

static void fe_mul(fe h, const fe f, const fe g) {
    typedef unsigned __int128 u128;
    uint64_t g19[5];
    for (int i = 0; i < 5; i++) g19[i] = 19 * g[i];
    u128 r0 = (u128)f[0] * g[0] + (u128)f[1] * g19[4] + (u128)f[2] * g19[3] + (u128)f[3] * g19[2] +
              (u128)f[4] * g19[1];
    u128 r1 = (u128)f[0] * g[1] + (u128)f[1] * g[0] + (u128)f[2] * g19[4] + (u128)f[3] * g19[3] +
              (u128)f[4] * g19[2];
    u128 r2 = (u128)f[0] * g[2] + (u128)f[1] * g[1] + (u128)f[2] * g[0] + (u128)f[3] * g19[4] +
              (u128)f[4] * g19[3];
    u128 r3 = (u128)f[0] * g[3] + (u128)f[1] * g[2] + (u128)f[2] * g[1] + (u128)f[3] * g[0] +
              (u128)f[4] * g19[4];
    u128 r4 = (u128)f[0] * g[4] + (u128)f[1] * g[3] + (u128)f[2] * g[2] + (u128)f[3] * g[1] +
              (u128)f[4] * g[0];
    r1 += (uint64_t)(r0 >> 51);
    r2 += (uint64_t)(r1 >> 51);
    r3 += (uint64_t)(r2 >> 51);
    r4 += (uint64_t)(r3 >> 51);
    h[0] = ((uint64_t)r0 & MASK51) + 19 * (uint64_t)(r4 >> 51);
    h[1] = (uint64_t)r1 & MASK51;
    h[2] = (uint64_t)r2 & MASK51;
    h[3] = (uint64_t)r3 & MASK51;
    h[4] = (uint64_t)r4 & MASK51;
    fe_carry(h);
}

/* fully reduced value, to compare */
static void fe_reduce(fe h) {
    fe_carry(h);
    fe_carry(h);
    uint64_t q = (h[0] + 19) >> 51;
    for (int i = 1; i < 5; i++) q = (h[i] + q) >> 51;
    h[0] += 19 * q; /* value - q p: add 19 q, then drop q 2^255 */
    for (int i = 0; i < 4; i++) {
        h[i + 1] += h[i] >> 51;
        h[i] &= MASK51;
    }
    h[4] &= MASK51;
}

static int fe_equals_small(const fe f, uint64_t v) {
    fe t;
    memcpy(t, f, sizeof t);
    fe_reduce(t);
    return t[0] == v && !t[1] && !t[2] && !t[3] && !t[4];
}

int ed25519_on_curve(const uint8_t p[32]) {
    /* (p - 1) / 2, little-endian: Euler's criterion */
    static const uint8_t half[32] = {0xf6, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff,
                                     0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff,
                                     0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff,
                                     0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0x3f};
    fe y, yy, u, v, t, r = {1, 0, 0, 0, 0};
    fe_frombytes(y, p);
    fe_mul(yy, y, y);
    memcpy(u, yy, sizeof u);
    u[0] += 2 * MASK51 - 36 - 1; /* u = y^2 - 1, kept positive by adding 2p */
    for (int i = 1; i < 5; i++) u[i] += 2 * MASK51;
    fe_carry(u);
    fe_mul(v, FE_D, yy);
    v[0] += 1;
    fe_carry(v);
    if (fe_equals_small(v, 0)) return fe_equals_small(u, 0);
    fe_mul(t, u, v); /* u/v is a square exactly when u*v is */
    for (int bit = 255; bit >= 0; bit--) {
        fe_mul(r, r, r);
        if (half[bit / 8] >> (bit % 8) & 1) fe_mul(r, r, t);
    }
    return fe_equals_small(r, 0) || fe_equals_small(r, 1);
}

/* ---------------------------------------------------------------- program addresses */

void sha256_parts(uint8_t out[32], size_t n, const uint8_t *const *parts, const size_t *lens) {
    crypto_hash_sha256_state s;
    crypto_hash_sha256_init(&s);
    for (size_t i = 0; i < n; i++) crypto_hash_sha256_update(&s, parts[i], lens[i]);
    crypto_hash_sha256_final(&s, out);
}

int pda_find(const uint8_t *const *seeds, const size_t *lens, size_t n, const uint8_t program[32],
             uint8_t out[32], uint8_t *bump) {
    static const uint8_t marker[] = "ProgramDerivedAddress";
    const uint8_t *parts[19];
    size_t sizes[19];
    if (n > 15) return 0;
    for (size_t i = 0; i < n; i++) {
        if (lens[i] > 32) return 0;
        parts[i] = seeds[i];
        sizes[i] = lens[i];
    }
    for (int b = 255; b >= 0; b--) {
        uint8_t bb = (uint8_t)b;
        parts[n] = &bb, sizes[n] = 1;
        parts[n + 1] = program, sizes[n + 1] = 32;
        parts[n + 2] = marker, sizes[n + 2] = sizeof marker - 1;
        sha256_parts(out, n + 3, parts, sizes);
        if (!ed25519_on_curve(out)) {
            if (bump) *bump = bb;
            return 1;
        }
    }
    return 0;
}

int ata_find(const uint8_t owner[32], const uint8_t mint[32], const uint8_t token_program[32],
             uint8_t out[32]) {
    const uint8_t *seeds[3] = {owner, token_program, mint};
    size_t lens[3] = {32, 32, 32};
    return pda_find(seeds, lens, 3, ATA_PROGRAM, out, NULL);
}

/* ---------------------------------------------------------------- AEAD */

void aead_seal(uint8_t *out, const uint8_t *msg, size_t n, const uint8_t *ad, size_t adlen,
               const uint8_t key[32]) {
    randombytes_buf(out, 12);
    crypto_aead_chacha20poly1305_ietf_encrypt(out + 12, NULL, msg, n, ad, adlen, NULL, out, key);
}

int aead_open(uint8_t *msg, const uint8_t *in, size_t inlen, const uint8_t *ad, size_t adlen,
              const uint8_t key[32]) {
    if (inlen < AEAD_OVERHEAD) return 0;
    return crypto_aead_chacha20poly1305_ietf_decrypt(msg, NULL, NULL, in + 12, inlen - 12, ad,
                                                     adlen, in, key) == 0;
}

/* ---------------------------------------------------------------- Solana messages */

int shortvec_read(const uint8_t *m, size_t n, size_t *pos, size_t *value) {
    size_t v = 0;
    for (int i = 0; i < 3; i++) {
        if (*pos >= n) return 0;
        uint8_t b = m[(*pos)++];
        if (i == 2 && b > 3) return 0;
        v |= (size_t)(b & 0x7f) << (7 * i);
        if (!(b & 0x80)) {
            if (i > 0 && b == 0) return 0; /* a longer encoding than needed */
            *value = v;
            return 1;
        }
    }
    return 0;
}

static int skip_indexes(const uint8_t *m, size_t n, size_t *pos, size_t *count) {
    if (!shortvec_read(m, n, pos, count) || n - *pos < *count) return 0;
    *pos += *count;
    return 1;
}

int sol_message_parse(const uint8_t *m, size_t n, SolMessage *out, const char **reason) {
    size_t pos = 0, count, at;
    memset(out, 0, sizeof *out);
#define NEED(cond, why) \
    if (!(cond)) {      \
        *reason = why;  \
        return 0;       \
    }
    NEED(n >= 1, "the message is empty");
    if (m[0] & 0x80) {
        NEED((m[0] & 0x7f) == 0, "an unsupported message version");
        out->versioned = 1;
        pos = 1;
    }
    NEED(n - pos >= 3, "the header is cut short");
    out->num_required = m[pos];
    out->num_readonly_signed = m[pos + 1];
    out->num_readonly_unsigned = m[pos + 2];
    pos += 3;
    NEED(shortvec_read(m, n, &pos, &out->num_keys), "the account count is malformed");
    NEED((n - pos) / 32 >= out->num_keys, "the account keys are cut short");
    out->keys = m + pos;
    pos += 32 * out->num_keys;
    NEED(out->num_required >= 1, "the message names no signer");
    NEED(out->num_readonly_signed < out->num_required, "the fee payer is read-only");
    NEED(out->num_required + (size_t)out->num_readonly_unsigned <= out->num_keys,
         "the header counts more accounts than the message has");
    NEED(n - pos >= 32, "the blockhash is cut short");
    out->blockhash = m + pos;
    pos += 32;
    NEED(shortvec_read(m, n, &pos, &out->num_instructions), "the instruction count is malformed");
    out->instructions_at = pos;
    for (size_t i = 0; i < out->num_instructions; i++) {
        NEED(pos < n, "an instruction is cut short");
        pos++;
        NEED(skip_indexes(m, n, &pos, &count), "an instruction's accounts are cut short");
        NEED(skip_indexes(m, n, &pos, &count), "an instruction's data is cut short");
    }
    out->lookups_at = pos;
    if (out->versioned) {
        NEED(shortvec_read(m, n, &pos, &out->num_lookups), "the lookup count is malformed");
        out->lookups_at = pos;
        for (size_t i = 0; i < out->num_lookups; i++) {
            NEED(n - pos >= 32, "a table lookup is cut short");
            pos += 32;
            NEED(skip_indexes(m, n, &pos, &count), "a table lookup is cut short");
            out->num_lookup_keys += count;
            NEED(skip_indexes(m, n, &pos, &count), "a table lookup is cut short");
            out->num_lookup_keys += count;
        }
    }
    NEED(pos == n, "bytes follow the message");
    NEED(out->num_keys + out->num_lookup_keys <= 256, "the message names too many accounts");
    /* every index names an account; a program is a static key and never the fee payer */
    at = out->instructions_at;
    for (size_t i = 0; i < out->num_instructions; i++) {
        uint8_t program = m[at++];
        NEED(program > 0 && program < out->num_keys,
             "an instruction's program index is out of range");
        shortvec_read(m, n, &at, &count);
        for (size_t k = 0; k < count; k++)
            NEED(m[at + k] < out->num_keys + out->num_lookup_keys,
                 "an instruction's account index is out of range");
        at += count;
        shortvec_read(m, n, &at, &count);
        at += count;
    }
#undef NEED
    return 1;
}
