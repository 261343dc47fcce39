/*
 * Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
 * Shared runtime of the stand-in: the UniFFI ABI types, RustBuffer and call-status helpers, the
 * big-endian reader/writer for UniFFI's serialization, the object handle table, base58, SHA-256,
 * program-derived addresses and the Solana message parser. Every .c file here includes it.
 *
 * Rules that every exported function follows (see the Kotlin bindings in
 * src/main/java/raltevio/wallet/ffi):
 *  - every RustBuffer argument is owned by the callee: read it with rd_open()/arg_string() and
 *    free it (rb_drop) on every path;
 *  - every object handle argument (method ptr, object argument, handle inside a buffer) is a
 *    cloned reference that the callee consumes: handle_release() it when the call ends;
 *  - the status is written only on failure: fail() for a declared error (code 1, tag + fields),
 *    panic() for an unexpected one (code 2, raw UTF-8 message); then return RB_NONE / 0.
 */
#ifndef RALTEVIO_STUB_RUNTIME_H
#define RALTEVIO_STUB_RUNTIME_H

#include <stddef.h>
#include <stdint.h>

typedef struct RustBuffer {
    uint64_t capacity;
    uint64_t len;
    uint8_t *data;
} RustBuffer;

typedef struct ForeignBytes {
    int32_t len;
    const uint8_t *data;
} ForeignBytes;

typedef struct RustCallStatus {
    int8_t code;
    RustBuffer error_buf;
} RustCallStatus;

#define EXPORT __attribute__((visibility("default")))
#define RB_NONE ((RustBuffer){0, 0, NULL})

/* ---- RustBuffers ---- */
/* data may be NULL (zero-filled); the buffer's data is never NULL, even for len 0 */
RustBuffer rb_new(const void *data, size_t len);
void rb_drop(RustBuffer buf);
RustBuffer rb_string(const char *s);             /* top-level String: raw UTF-8, no prefix */

/* ---- writer: grows in memory, then becomes a RustBuffer ---- */
typedef struct Writer {
    uint8_t *data;
    size_t len, cap;
} Writer;
void wr_raw(Writer *w, const void *p, size_t n);
void wr_u8(Writer *w, uint8_t v);
void wr_u16(Writer *w, uint16_t v);
void wr_u32(Writer *w, uint32_t v);              /* also i32, flat enums (ordinal + 1), tags */
void wr_u64(Writer *w, uint64_t v);              /* also i64 and object handles */
void wr_f64(Writer *w, double v);
void wr_bytes(Writer *w, const void *p, size_t n); /* i32 length + bytes */
void wr_str(Writer *w, const char *s);           /* i32 length + UTF-8 */
RustBuffer wr_finish(Writer *w);                 /* hands the bytes over as a RustBuffer */
void wr_discard(Writer *w);

/* ---- reader over a RustBuffer argument (takes ownership; rd_close frees it) ---- */
typedef struct Reader {
    RustBuffer buf;
    size_t pos;
    int bad;                                     /* set on a short read or a bad length */
} Reader;
Reader rd_open(RustBuffer buf);
uint8_t rd_u8(Reader *r);
uint16_t rd_u16(Reader *r);
uint32_t rd_u32(Reader *r);
uint64_t rd_u64(Reader *r);
double rd_f64(Reader *r);
const uint8_t *rd_bytes(Reader *r, size_t *len); /* i32 length + bytes; points into the buffer */
char *rd_str(Reader *r);                         /* i32 length + UTF-8; malloc'd, NUL-terminated */
int rd_done(Reader *r);                          /* 1 if read cleanly to the very end */
void rd_close(Reader *r);

/* Top-level arguments: the buffer is freed; the copy is malloc'd and NUL-terminated. */
char *arg_string(RustBuffer buf, size_t *len);   /* String: raw UTF-8 */
/* ByteArray: i32 length + bytes; NULL if malformed */
uint8_t *arg_bytes(RustBuffer buf, size_t *len);

/* ---- call status ---- */
/* Declared error: tag, then one field per character of fmt:
 * s = const char* (String), u = uint32_t, U = uint64_t, b = uint8_t (as int), f = double. */
void fail(RustCallStatus *st, int32_t tag, const char *fmt, ...);
void panic(RustCallStatus *st, const char *msg); /* unexpected error, code 2 */

/* ---- object handles (never 0; a stale or mistyped handle is refused) ---- */
enum { H_SEED = 1, H_SIGNINGKEY, H_DEK, H_EXPORTKEY, H_PASSWORDLOGIN, H_PASSWORDREGISTRATION };
uint64_t handle_new(int type, void *obj, void (*destroy)(void *));
void *handle_get(uint64_t h, int type);          /* NULL if not a live handle of that type */
void handle_release(uint64_t h, int type);       /* drops one reference; no-op if invalid */
/* handle_get, or panic() on the status and NULL */
void *handle_use(uint64_t h, int type, RustCallStatus *st);

/* ---- hashing and the one AEAD every stand-in format uses ---- */
void sha256_parts(uint8_t out[32], size_t n, const uint8_t *const *parts, const size_t *lens);
/* ChaCha20-Poly1305 (IETF, 12-byte nonce, tag appended) under a 32-byte key:
 * out = nonce(12) || ciphertext || tag(16), out has room for n + 28 bytes. */
#define AEAD_OVERHEAD 28
void aead_seal(uint8_t *out, const uint8_t *msg, size_t n, const uint8_t *ad, size_t adlen,
               const uint8_t key[32]);
int aead_open(uint8_t *msg, const uint8_t *in, size_t inlen, const uint8_t *ad, size_t adlen,
              const uint8_t key[32]);         /* 1 if authentic; msg gets inlen - 28 bytes */

/* ---- SigningKey object, shared by every part that signs or returns keys (keys.c) ---- */
typedef struct SigningKey {
    uint8_t sk[64];                              /* libsodium layout: seed || public key */
    uint8_t pk[32];
} SigningKey;
uint64_t signing_key_handle(const uint8_t seed[32]); /* new SigningKey from an ed25519 seed */
/* The sealed form of a key under a 32-byte wrapping key (SigningKey.seal; also the PIN vault's
 * sealedKey): 0x01 || nonce || AEAD(ed25519 seed). key_unseal: 1 and the seed, 0 when the wrapping
 * key does not open it, -1 with *reason when it is no sealed key at all. */
#define SEALED_KEY_BYTES (1 + AEAD_OVERHEAD + 32)
void key_seal(const SigningKey *k, const uint8_t wrapping[32], uint8_t out[SEALED_KEY_BYTES]);
int key_unseal(const uint8_t *blob, size_t n, const uint8_t wrapping[32], uint8_t seed[32],
               const char **reason);

/* ---- base58 and addresses ---- */
char *b58_encode(const uint8_t *p, size_t n);    /* malloc'd */
/* Decodes; returns 0 and sets *bad to the offending byte offset on an invalid character. */
int b58_decode(const char *s, size_t n, uint8_t *out, size_t outcap, size_t *outlen, size_t *bad);
int addr_decode(const char *s, uint8_t out[32]); /* 1 if s is base58 of exactly 32 bytes */
/* NULL if s is an address (decoded into out), else why not: the reason of a BadAddress error */
const char *addr_parse(const char *s, uint8_t out[32]);
int ed25519_on_curve(const uint8_t p[32]);       /* Solana's test: does the point decompress */
/* find_program_address: 1 and out/bump on success, 0 if no bump gives an off-curve point. */
int pda_find(const uint8_t *const *seeds, const size_t *lens, size_t n, const uint8_t program[32],
             uint8_t out[32], uint8_t *bump);
/* associated token account of owner for mint under token program */
int ata_find(const uint8_t owner[32], const uint8_t mint[32], const uint8_t token_program[32],
             uint8_t out[32]);

/* program ids, decoded when the library loads */
extern uint8_t SYSTEM_PROGRAM[32], TOKEN_PROGRAM[32], TOKEN_2022_PROGRAM[32], ATA_PROGRAM[32],
    METADATA_PROGRAM[32];

/* ---- Solana messages (legacy and v0) ---- */
typedef struct SolMessage {
    int versioned;                               /* 0 legacy, 1 v0 */
    uint8_t num_required, num_readonly_signed, num_readonly_unsigned;
    size_t num_keys;
    const uint8_t *keys;                         /* num_keys * 32 bytes */
    const uint8_t *blockhash;
    size_t num_instructions, instructions_at;    /* offset of the first compiled instruction */
    size_t num_lookups, lookups_at;              /* offset of the first table lookup (v0) */
    size_t num_lookup_keys;                      /* accounts the lookups add */
} SolMessage;
/* Parses the whole message strictly; 0 with *reason on failure. */
int sol_message_parse(const uint8_t *m, size_t n, SolMessage *out, const char **reason);
/* compact-u16; 0 on a malformed value */
int shortvec_read(const uint8_t *m, size_t n, size_t *pos, size_t *value);

/* Page messages (keys.c): what a web page may ask the wallet to sign as a message. */
enum { PAGE_TEXT = 1, PAGE_DIGEST = 2, PAGE_TRANSACTION = -1, PAGE_ENVELOPE = -2,
       PAGE_APPS_OWN = -3, PAGE_UNSUPPORTED = -4 };
int page_message_kind(const uint8_t *m, size_t n, const char **reason);
int is_transaction(const uint8_t *m, size_t n); /* a Solana message, or a whole wire transaction */

#endif
