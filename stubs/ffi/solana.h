/*
 * Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
 * What the transaction parts share (transaction.c, review.c, swap.c): wire transactions and the
 * compiled instructions of a message, the roles of its accounts, the well-known program ids and
 * little-endian numbers as Solana's account and instruction data hold them.
 */
#ifndef RALTEVIO_STUB_SOLANA_H
#define RALTEVIO_STUB_SOLANA_H

#include "runtime.h"

#define TX_LIMIT 1232 /* bytes of a wire transaction (one network packet) */
/* The most priority fee this wallet pays on a transaction it is asked to sign: 0.005 SOL. */
#define KEY_PRIORITY_FEE_CAP_LAMPORTS 5000000ULL

extern uint8_t COMPUTE_BUDGET_PROGRAM[32], MEMO_PROGRAM[32], MEMO_V1_PROGRAM[32], WSOL_MINT[32];

/* A message, or a wire transaction (signatures then message), parsed strictly. */
typedef struct SolTx {
    const uint8_t *sigs;     /* nsigs * 64 bytes; NULL for a bare message */
    size_t nsigs;
    const uint8_t *msg;
    size_t len;
    SolMessage m;
    size_t lookup_writable;  /* how many of the looked-up accounts are writable */
} SolTx;
int sol_tx_parse(const uint8_t *tx, size_t n, SolTx *t, const char **reason);
int sol_msg_open(const uint8_t *msg, size_t n, SolTx *t, const char **reason);

/* Accounts by message index: the static keys, then the writable looked-up ones, then the
 * read-only looked-up ones. sol_key is NULL for a looked-up account. */
const uint8_t *sol_key(const SolTx *t, size_t index);
int sol_writable(const SolTx *t, size_t index);
int sol_signer_index(const SolTx *t, const uint8_t key[32]); /* -1 if key is no required signer */

/* One compiled instruction; sol_ix_next reads the one at *at and moves *at past it. */
typedef struct SolIx {
    size_t program;          /* index of the program's (static) key */
    size_t n;
    const uint8_t *accounts; /* n account indexes */
    size_t len;
    const uint8_t *data;
} SolIx;
void sol_ix_next(const SolTx *t, size_t *at, SolIx *ix);

static inline uint64_t load_le(const uint8_t *p, int bytes) {
    uint64_t v = 0;
    for (int i = bytes - 1; i >= 0; i--) v = v << 8 | p[i];
    return v;
}
static inline void store_le(uint8_t *p, uint64_t v, int bytes) {
    for (int i = 0; i < bytes; i++) p[i] = (uint8_t)(v >> (8 * i));
}

/* A sequence's count, which each item's byte at least bounds; a bad one marks the reader bad */
static inline int32_t rd_count(Reader *r) {
    int32_t n = (int32_t)rd_u32(r);
    if (n < 0 || (size_t)n > r->buf.len - r->pos) r->bad = 1;
    return r->bad ? 0 : n;
}

/* base58 of a key, as a String inside a buffer */
void wr_address(Writer *w, const uint8_t key[32]);

#endif
