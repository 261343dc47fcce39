/*
 * Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
 * Groups F and G: Solana's wire format. Compiling an unsigned transaction into a v0 message (with
 * address lookup tables), measuring, signing and assembling it; the System, Associated Token,
 * SPL Token / Token-2022 and Memo instructions the app builds. Also what solana.h declares.
 */
#include "solana.h"

#include <stdlib.h>
#include <string.h>

#include <sodium.h>

uint8_t COMPUTE_BUDGET_PROGRAM[32], MEMO_PROGRAM[32], MEMO_V1_PROGRAM[32], WSOL_MINT[32];

__attribute__((constructor)) static void transaction_init(void) {
    if (!addr_decode("ComputeBudget111111111111111111111111111111", COMPUTE_BUDGET_PROGRAM) ||
        !addr_decode("MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr", MEMO_PROGRAM) ||
        !addr_decode("Memo1UhkJRfHyvLMcVucJwxXeuD728EqVDDwQDxFMNo", MEMO_V1_PROGRAM) ||
        !addr_decode("So11111111111111111111111111111111111111112", WSOL_MINT))
        abort();
}

/* ---------------------------------------------------------------- solana.h */

int sol_msg_open(const uint8_t *msg, size_t n, SolTx *t, const char **reason) {
    memset(t, 0, sizeof *t);
    t->msg = msg;
    t->len = n;
    if (!sol_message_parse(msg, n, &t->m, reason)) return 0;
    size_t at = t->m.lookups_at, count;
    for (size_t i = 0; i < t->m.num_lookups; i++) { /* already checked by the parser */
        at += 32;
        shortvec_read(msg, n, &at, &count);
        t->lookup_writable += count;
        at += count;
        shortvec_read(msg, n, &at, &count);
        at += count;
    }
    return 1;
}

int sol_tx_parse(const uint8_t *tx, size_t n, SolTx *t, const char **reason) {
    size_t pos = 0, nsigs;
    if (!shortvec_read(tx, n, &pos, &nsigs) || (n - pos) / 64 < nsigs)
        return *reason = "the signatures are cut short", 0;
    if (!sol_msg_open(tx + pos + 64 * nsigs, n - pos - 64 * nsigs, t, reason)) return 0;
    t->sigs = tx + pos;
    t->nsigs = nsigs;
    if (nsigs != t->m.num_required)
        return *reason = "the signatures do not match the required signers", 0;
    return 1;
}

const uint8_t *sol_key(const SolTx *t, size_t index) {
    return index < t->m.num_keys ? t->m.keys + 32 * index : NULL;
}

int sol_writable(const SolTx *t, size_t index) {
    const SolMessage *m = &t->m;
    if (index < m->num_required) return index < (size_t)(m->num_required - m->num_readonly_signed);
    if (index < m->num_keys) return index < m->num_keys - m->num_readonly_unsigned;
    return index - m->num_keys < t->lookup_writable;
}

int sol_signer_index(const SolTx *t, const uint8_t key[32]) {
    for (size_t i = 0; i < t->m.num_required; i++)
        if (!memcmp(t->m.keys + 32 * i, key, 32)) return (int)i;
    return -1;
}

void sol_ix_next(const SolTx *t, size_t *at, SolIx *ix) {
    ix->program = t->msg[(*at)++];
    shortvec_read(t->msg, t->len, at, &ix->n);
    ix->accounts = t->msg + *at;
    *at += ix->n;
    shortvec_read(t->msg, t->len, at, &ix->len);
    ix->data = t->msg + *at;
    *at += ix->len;
}

void wr_address(Writer *w, const uint8_t key[32]) {
    char *s = b58_encode(key, 32);
    wr_str(w, s);
    free(s);
}

static void wr_shortvec(Writer *w, size_t v) {
    do {
        uint8_t b = v & 0x7f;
        v >>= 7;
        wr_u8(w, b | (v ? 0x80 : 0));
    } while (v);
}

/* ---------------------------------------------------------------- compiling (TransactionException) */

enum { TX_INVALID_ADDRESS = 1, TX_INVALID_BLOCKHASH, TX_COMPILE, TX_INVALID_MESSAGE,
       TX_WRONG_SIGNATURE_LENGTH, TX_NOT_A_SIGNER, TX_DUPLICATE_SIGNATURE, TX_INVALID_SIGNATURE };

typedef struct Key {
    uint8_t key[32];
    uint8_t signer, writable, invoked, placed;
    size_t index; /* in the compiled message */
} Key;

typedef struct Table {
    uint8_t key[32];
    size_t n;
    uint8_t (*addresses)[32];
} Table;

typedef struct Compiler {
    RustCallStatus *st;
    Key *keys;
    size_t nkeys;
    Table *tables;
    size_t ntables;
    uint8_t blockhash[32];
} Compiler;

/* An address of the transaction, or InvalidAddress(value, reason) */
static int read_address(Compiler *c, Reader *r, uint8_t out[32]) {
    char *s = rd_str(r);
    const char *problem = r->bad ? NULL : addr_parse(s, out);
    if (r->bad) panic(c->st, "malformed UnsignedTransaction");
    else if (problem) fail(c->st, TX_INVALID_ADDRESS, "ss", s, problem);
    free(s);
    return !r->bad && !problem;
}

static Key *key_of(Compiler *c, const uint8_t key[32]) {
    for (size_t i = 0; i < c->nkeys; i++)
        if (!memcmp(c->keys[i].key, key, 32)) return &c->keys[i];
    c->keys = realloc(c->keys, (c->nkeys + 1) * sizeof *c->keys);
    if (!c->keys) abort();
    Key *k = &c->keys[c->nkeys++];
    memset(k, 0, sizeof *k);
    memcpy(k->key, key, 32);
    return k;
}

static int by_key(const void *a, const void *b) {
    return memcmp(((const Key *)a)->key, ((const Key *)b)->key, 32);
}

/* Reads an UnsignedTransaction (payer, recentBlockhash, instructions, lookupTables) and compiles
 * it into a v0 message the way Solana's CompiledKeys does: the payer first, every other key
 * sorted, signers before non-signers and writable before read-only; a non-signer that no
 * instruction invokes and that a given table holds is taken from the first such table instead.
 * 1 and the message in *out, or 0 with a failure set. */
static int compile(RustCallStatus *st, RustBuffer transaction, Writer *out) {
    Compiler c = {st, NULL, 0, NULL, 0, {0}};
    Reader r = rd_open(transaction);
    Writer ixs = {0};
    uint8_t payer[32], key[32];
    int ok = read_address(&c, &r, payer);
    char *blockhash = ok ? rd_str(&r) : NULL;
    const char *problem = ok && !r.bad ? addr_parse(blockhash, c.blockhash) : NULL;
    if (problem) fail(st, TX_INVALID_BLOCKHASH, "ss", blockhash, problem);
    ok = ok && !problem;
    free(blockhash);
    if (ok) {
        Key *p = key_of(&c, payer);
        p->signer = p->writable = 1;
    }
    /* instructions: kept as (program, [key, role]...) to index once the keys are placed */
    int32_t nix = ok ? rd_count(&r) : 0;
    for (int32_t i = 0; ok && !r.bad && i < nix; i++) {
        ok = read_address(&c, &r, key);
        if (!ok) break;
        key_of(&c, key)->invoked = 1;
        wr_raw(&ixs, key, 32);
        int32_t n = rd_count(&r);
        wr_u32(&ixs, (uint32_t)n);
        for (int32_t k = 0; ok && !r.bad && k < n; k++) {
            ok = read_address(&c, &r, key);
            uint8_t signer = rd_u8(&r), writable = rd_u8(&r);
            if (!ok) break;
            Key *m = key_of(&c, key);
            m->signer |= signer != 0;
            m->writable |= writable != 0;
            wr_raw(&ixs, key, 32);
        }
        size_t len;
        const uint8_t *data = rd_bytes(&r, &len);
        wr_u32(&ixs, (uint32_t)len);
        wr_raw(&ixs, data, len);
    }
    int32_t ntables = ok ? rd_count(&r) : 0;
    for (int32_t i = 0; ok && !r.bad && i < ntables; i++) {
        c.tables = realloc(c.tables, (size_t)(i + 1) * sizeof *c.tables);
        if (!c.tables) abort();
        Table *t = &c.tables[c.ntables++];
        memset(t, 0, sizeof *t);
        ok = read_address(&c, &r, t->key);
        int32_t n = ok ? rd_count(&r) : 0;
        for (int32_t k = 0; ok && !r.bad && k < n; k++) {
            t->addresses = realloc(t->addresses, (size_t)(k + 1) * 32);
            if (!t->addresses) abort();
            ok = read_address(&c, &r, t->addresses[t->n++]);
        }
    }
    if (ok && !rd_done(&r)) {
        panic(st, "malformed UnsignedTransaction");
        ok = 0;
    }

    /* the payer stays first; the others sorted by key, as in a BTreeMap */
    if (ok) qsort(c.keys + 1, c.nkeys - 1, sizeof *c.keys, by_key);
    /* lookups: per table, the writable then the read-only keys it can stand for */
    Writer lookups = {0}, idx = {0};
    size_t nlookups = 0, looked_writable = 0, looked = 0;
    for (size_t t = 0; ok && t < c.ntables; t++) {
        size_t counts[2] = {0, 0};
        Writer part[2] = {{0}, {0}};
        for (int writable = 1; writable >= 0; writable--)
            for (size_t i = 1; i < c.nkeys; i++) {
                Key *k = &c.keys[i];
                if (k->placed || k->signer || k->invoked || k->writable != writable) continue;
                for (size_t a = 0; a < c.tables[t].n && a < 256; a++)
                    if (!memcmp(c.tables[t].addresses[a], k->key, 32)) {
                        k->placed = writable ? 2 : 3; /* index fixed below */
                        k->index = writable ? looked_writable++ : looked++;
                        wr_u8(&part[!writable], (uint8_t)a);
                        counts[!writable]++;
                        break;
                    }
            }
        if (counts[0] || counts[1]) {
            nlookups++;
            wr_raw(&lookups, c.tables[t].key, 32);
            for (int p = 0; p < 2; p++) {
                wr_shortvec(&lookups, counts[p]);
                wr_raw(&lookups, part[p].data, part[p].len);
            }
        }
        wr_discard(&part[0]);
        wr_discard(&part[1]);
    }
    /* static keys: writable signers, read-only signers, writable, read-only */
    size_t nstatic = 0, nsigners = 0, ro_signed = 0, ro_unsigned = 0;
    for (int group = 0; ok && group < 4; group++)
        for (size_t i = 0; i < c.nkeys; i++) {
            Key *k = &c.keys[i];
            int signer = group < 2, writable = group % 2 == 0;
            if (k->placed || k->signer != signer || k->writable != writable) continue;
            k->placed = 1;
            k->index = nstatic++;
            wr_raw(&idx, k->key, 32);
            nsigners += signer;
            ro_signed += signer && !writable;
            ro_unsigned += !signer && !writable;
        }
    for (size_t i = 0; ok && i < c.nkeys; i++)
        if (c.keys[i].placed == 2) c.keys[i].index += nstatic;
        else if (c.keys[i].placed == 3) c.keys[i].index += nstatic + looked_writable;
    if (ok && nstatic + looked_writable + looked > 256) {
        fail(st, TX_COMPILE, "s", "the transaction names more than 256 accounts");
        ok = 0;
    } else if (ok && nsigners > 255) {
        fail(st, TX_COMPILE, "s", "the transaction has more than 255 signers");
        ok = 0;
    }
    if (ok) {
        wr_u8(out, 0x80);
        wr_u8(out, (uint8_t)nsigners);
        wr_u8(out, (uint8_t)ro_signed);
        wr_u8(out, (uint8_t)ro_unsigned);
        wr_shortvec(out, nstatic);
        wr_raw(out, idx.data, idx.len);
        wr_raw(out, c.blockhash, 32);
        wr_shortvec(out, (size_t)nix);
        Reader ir = {{ixs.len, ixs.len, ixs.data}, 0, 0};
        for (int32_t i = 0; i < nix; i++) {
            memcpy(key, ir.buf.data + ir.pos, 32);
            ir.pos += 32;
            wr_u8(out, (uint8_t)key_of(&c, key)->index);
            uint32_t n = rd_u32(&ir);
            wr_shortvec(out, n);
            for (uint32_t k = 0; k < n; k++) {
                memcpy(key, ir.buf.data + ir.pos, 32);
                ir.pos += 32;
                wr_u8(out, (uint8_t)key_of(&c, key)->index);
            }
            uint32_t len = rd_u32(&ir);
            wr_shortvec(out, len);
            wr_raw(out, ir.buf.data + ir.pos, len);
            ir.pos += len;
        }
        wr_shortvec(out, nlookups);
        wr_raw(out, lookups.data, lookups.len);
    }
    wr_discard(&idx);
    wr_discard(&lookups);
    wr_discard(&ixs);
    for (size_t t = 0; t < c.ntables; t++) free(c.tables[t].addresses);
    free(c.tables);
    free(c.keys);
    rd_close(&r);
    return ok;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_build_transaction_message(RustBuffer transaction,
                                                                       RustCallStatus *st) {
    Writer msg = {0}, w = {0};
    RustBuffer out = RB_NONE;
    if (compile(st, transaction, &msg)) {
        wr_bytes(&w, msg.data, msg.len);
        out = wr_finish(&w);
    }
    wr_discard(&msg);
    return out;
}

/* ---------------------------------------------------------------- measuring and signers */

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_measure_transaction(RustBuffer message,
                                                                 RustCallStatus *st) {
    size_t n;
    uint8_t *m = arg_bytes(message, &n);
    const char *reason;
    SolTx t;
    RustBuffer out = RB_NONE;
    if (!m) {
        panic(st, "malformed ByteArray");
    } else if (!sol_msg_open(m, n, &t, &reason)) {
        fail(st, 5, "s", reason); /* SwapException.Unmeasurable */
    } else {
        size_t signers = t.m.num_required;
        size_t wire = (signers < 128 ? 1 : 2) + 64 * signers + n;
        Writer w = {0};
        wr_u32(&w, (uint32_t)wire); /* TransactionSize: wireSize, signers, limit, fits */
        wr_u32(&w, (uint32_t)signers);
        wr_u32(&w, TX_LIMIT);
        wr_u8(&w, wire <= TX_LIMIT);
        out = wr_finish(&w);
    }
    free(m);
    return out;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_message_signers(RustBuffer message,
                                                             RustCallStatus *st) {
    size_t n;
    uint8_t *m = arg_bytes(message, &n);
    const char *reason;
    SolTx t;
    RustBuffer out = RB_NONE;
    if (!m) {
        panic(st, "malformed ByteArray");
    } else if (!sol_msg_open(m, n, &t, &reason)) {
        fail(st, TX_INVALID_MESSAGE, "s", reason);
    } else {
        Writer w = {0};
        wr_u32(&w, t.m.num_required);
        for (size_t i = 0; i < t.m.num_required; i++) wr_address(&w, sol_key(&t, i));
        out = wr_finish(&w);
    }
    free(m);
    return out;
}

/* ---------------------------------------------------------------- assembling */

/* Signature slots of a message's required signers, filled one signer at a time. */
typedef struct Slots {
    SolTx t;
    uint8_t (*sigs)[64];
    uint8_t *filled;
} Slots;

/* Puts sig in signer's slot after the checks; 0 with a failure set. */
static int slot_put(RustCallStatus *st, Slots *s, const char *signer, const uint8_t *sig,
                    size_t len) {
    uint8_t key[32];
    const char *problem = addr_parse(signer, key);
    int i = problem ? -1 : sol_signer_index(&s->t, key);
    if (problem) fail(st, TX_INVALID_ADDRESS, "ss", signer, problem);
    else if (i < 0) fail(st, TX_NOT_A_SIGNER, "s", signer);
    else if (len != 64) fail(st, TX_WRONG_SIGNATURE_LENGTH, "su", signer, (uint32_t)len);
    else if (s->filled[i]) fail(st, TX_DUPLICATE_SIGNATURE, "s", signer);
    else if (crypto_sign_verify_detached(sig, s->t.msg, s->t.len, key) != 0)
        fail(st, TX_INVALID_SIGNATURE, "s", signer);
    else {
        memcpy(s->sigs[i], sig, 64);
        s->filled[i] = 1;
        return 1;
    }
    return 0;
}

/* AssembledTransaction: the wire transaction (zeros in empty slots), then the missing signers */
static RustBuffer assembled(const Slots *s) {
    Writer tx = {0}, w = {0};
    size_t n = s->t.m.num_required, missing = 0;
    wr_shortvec(&tx, n);
    wr_raw(&tx, s->sigs, 64 * n);
    wr_raw(&tx, s->t.msg, s->t.len);
    wr_bytes(&w, tx.data, tx.len);
    wr_discard(&tx);
    for (size_t i = 0; i < n; i++) missing += !s->filled[i];
    wr_u32(&w, (uint32_t)missing);
    for (size_t i = 0; i < n; i++)
        if (!s->filled[i]) wr_address(&w, sol_key(&s->t, i));
    return wr_finish(&w);
}

static int slots_open(RustCallStatus *st, Slots *s, const uint8_t *msg, size_t n) {
    const char *reason;
    if (!sol_msg_open(msg, n, &s->t, &reason)) {
        fail(st, TX_INVALID_MESSAGE, "s", reason);
        s->sigs = NULL, s->filled = NULL;
        return 0;
    }
    s->sigs = calloc(s->t.m.num_required, 64);
    s->filled = calloc(s->t.m.num_required, 1);
    if (!s->sigs || !s->filled) abort();
    return 1;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_assemble_transaction(RustBuffer message,
                                                                  RustBuffer signatures,
                                                                  RustCallStatus *st) {
    size_t n;
    uint8_t *m = arg_bytes(message, &n);
    Reader r = rd_open(signatures);
    Slots s;
    RustBuffer out = RB_NONE;
    if (!m) {
        panic(st, "malformed ByteArray");
    } else if (slots_open(st, &s, m, n)) {
        int32_t count = rd_count(&r);
        int ok = 1;
        for (int32_t i = 0; ok && !r.bad && i < count; i++) {
            char *signer = rd_str(&r);
            size_t len;
            const uint8_t *sig = rd_bytes(&r, &len);
            ok = r.bad || slot_put(st, &s, signer, sig, len);
            free(signer);
        }
        if (ok && !rd_done(&r)) panic(st, "malformed signature list");
        else if (ok) out = assembled(&s);
    }
    if (m) free(s.sigs), free(s.filled);
    free(m);
    rd_close(&r);
    return out;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_sign_transaction(RustBuffer transaction,
                                                              RustBuffer signers,
                                                              RustCallStatus *st) {
    Reader r = rd_open(signers);
    int32_t count = rd_count(&r);
    uint64_t *handles = calloc(count > 0 ? (size_t)count : 1, 8);
    if (!handles) abort();
    for (int32_t i = 0; i < count && !r.bad; i++) handles[i] = rd_u64(&r);
    int ok = rd_done(&r);
    rd_close(&r);
    Writer msg = {0};
    Slots s = {.sigs = NULL, .filled = NULL};
    RustBuffer out = RB_NONE;
    if (!ok) {
        rb_drop(transaction);
        panic(st, "malformed SigningKey list");
    } else if (compile(st, transaction, &msg) && slots_open(st, &s, msg.data, msg.len)) {
        for (int32_t i = 0; ok && i < count; i++) {
            SigningKey *k = handle_use(handles[i], H_SIGNINGKEY, st);
            uint8_t sig[64];
            char *signer = k ? b58_encode(k->pk, 32) : NULL;
            if (k) crypto_sign_detached(sig, NULL, msg.data, msg.len, k->sk);
            ok = k && slot_put(st, &s, signer, sig, 64);
            free(signer);
        }
        if (ok) out = assembled(&s);
    }
    /* every handle in the list is a reference this call consumes */
    for (int32_t i = 0; i < count; i++) handle_release(handles[i], H_SIGNINGKEY);
    free(handles);
    free(s.sigs);
    free(s.filled);
    wr_discard(&msg);
    return out;
}

/* ---------------------------------------------------------------- instructions (TransferException) */

enum { XFER_BAD_ADDRESS = 1, XFER_NOT_A_TOKEN_PROGRAM, XFER_EMPTY_MEMO, XFER_MEMO_TOO_LONG,
       XFER_UNDERIVABLE };

#define MEMO_MAX_BYTES 566 /* what fits one transaction beside a transfer */

/* Instruction: programId, accounts (pubkey, isSigner, isWritable), data */
static void wr_meta(Writer *w, const uint8_t key[32], int signer, int writable) {
    wr_address(w, key);
    wr_u8(w, (uint8_t)signer);
    wr_u8(w, (uint8_t)writable);
}

/* Decodes each named argument (freeing every one), or fails with BadAddress(what, reason). */
static int addresses(RustCallStatus *st, int n, const char *const *what, RustBuffer *args,
                     uint8_t (*out)[32]) {
    int ok = 1;
    for (int i = 0; i < n; i++) {
        char *s = arg_string(args[i], NULL);
        const char *problem = ok ? addr_parse(s, out[i]) : NULL;
        if (problem) fail(st, XFER_BAD_ADDRESS, "ss", what[i], problem);
        ok = ok && !problem;
        free(s);
    }
    return ok;
}

static int token_program(const uint8_t program[32]) {
    return !memcmp(program, TOKEN_PROGRAM, 32) || !memcmp(program, TOKEN_2022_PROGRAM, 32);
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_system_transfer_instruction(RustBuffer from,
                                                                         RustBuffer to,
                                                                         int64_t lamports,
                                                                         RustCallStatus *st) {
    static const char *const what[] = {"from", "to"};
    RustBuffer args[] = {from, to};
    uint8_t k[2][32], data[12];
    if (!addresses(st, 2, what, args, k)) return RB_NONE;
    Writer w = {0};
    wr_address(&w, SYSTEM_PROGRAM);
    wr_u32(&w, 2);
    wr_meta(&w, k[0], 1, 1);
    wr_meta(&w, k[1], 0, 1);
    store_le(data, 2, 4); /* Transfer */
    store_le(data + 4, (uint64_t)lamports, 8);
    wr_bytes(&w, data, sizeof data);
    return wr_finish(&w);
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_create_token_account_instruction(
    RustBuffer payer, RustBuffer owner, RustBuffer mint, RustBuffer tokenProgramId,
    RustCallStatus *st) {
    static const char *const what[] = {"payer", "owner", "mint"};
    RustBuffer args[] = {payer, owner, mint};
    uint8_t k[3][32], program[32], ata[32];
    char *program_b58 = arg_string(tokenProgramId, NULL);
    RustBuffer out = RB_NONE;
    if (!addresses(st, 3, what, args, k)) {
    } else if (!addr_decode(program_b58, program) || !token_program(program)) {
        fail(st, XFER_NOT_A_TOKEN_PROGRAM, "s", program_b58);
    } else if (!ata_find(k[1], k[2], program, ata)) {
        fail(st, XFER_UNDERIVABLE, "s", "no bump gives an address off the curve");
    } else {
        /* Associated Token CreateIdempotent: it does nothing when the account exists */
        static const uint8_t data[] = {1};
        Writer w = {0};
        wr_address(&w, ATA_PROGRAM);
        wr_u32(&w, 6);
        wr_meta(&w, k[0], 1, 1);
        wr_meta(&w, ata, 0, 1);
        wr_meta(&w, k[1], 0, 0);
        wr_meta(&w, k[2], 0, 0);
        wr_meta(&w, SYSTEM_PROGRAM, 0, 0);
        wr_meta(&w, program, 0, 0);
        wr_bytes(&w, data, 1);
        out = wr_finish(&w);
    }
    free(program_b58);
    return out;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_token_transfer_instruction(RustBuffer params,
                                                                        RustCallStatus *st) {
    /* TokenTransfer: tokenProgramId, source, mint, destination, authority, amount, decimals */
    static const char *const what[] = {"source", "mint", "destination", "authority"};
    Reader r = rd_open(params);
    char *program_b58 = rd_str(&r), *s[4];
    for (int i = 0; i < 4; i++) s[i] = rd_str(&r);
    uint64_t amount = rd_u64(&r);
    uint8_t decimals = rd_u8(&r), program[32], k[4][32];
    RustBuffer out = RB_NONE;
    int ok = rd_done(&r);
    rd_close(&r);
    if (!ok) {
        panic(st, "malformed TokenTransfer");
    } else if (!addr_decode(program_b58, program) || !token_program(program)) {
        fail(st, XFER_NOT_A_TOKEN_PROGRAM, "s", program_b58);
        ok = 0;
    }
    for (int i = 0; ok && i < 4; i++) {
        const char *problem = addr_parse(s[i], k[i]);
        if (problem) fail(st, XFER_BAD_ADDRESS, "ss", what[i], problem);
        ok = !problem;
    }
    if (ok) {
        uint8_t data[10] = {12}; /* TransferChecked */
        store_le(data + 1, amount, 8);
        data[9] = decimals;
        Writer w = {0};
        wr_address(&w, program);
        wr_u32(&w, 4);
        wr_meta(&w, k[0], 0, 1);
        wr_meta(&w, k[1], 0, 0);
        wr_meta(&w, k[2], 0, 1);
        wr_meta(&w, k[3], 1, 0);
        wr_bytes(&w, data, sizeof data);
        out = wr_finish(&w);
    }
    free(program_b58);
    for (int i = 0; i < 4; i++) free(s[i]);
    return out;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_memo_instruction(RustBuffer memo, RustBuffer signer,
                                                              RustCallStatus *st) {
    static const char *const what[] = {"signer"};
    size_t n;
    char *text = arg_string(memo, &n);
    uint8_t k[1][32];
    RustBuffer out = RB_NONE;
    if (!addresses(st, 1, what, &signer, k)) {
    } else if (n == 0) {
        fail(st, XFER_EMPTY_MEMO, "");
    } else if (n > MEMO_MAX_BYTES) {
        fail(st, XFER_MEMO_TOO_LONG, "u", (uint32_t)n);
    } else {
        Writer w = {0};
        wr_address(&w, MEMO_PROGRAM);
        wr_u32(&w, 1);
        wr_meta(&w, k[0], 1, 0);
        wr_bytes(&w, text, n);
        out = wr_finish(&w);
    }
    free(text);
    return out;
}

EXPORT int32_t uniffi_raltevio_ffi_fn_func_token_account_rent_bytes(RustBuffer tokenProgramId,
                                                                   RustCallStatus *st) {
    char *s = arg_string(tokenProgramId, NULL);
    uint8_t program[32];
    int32_t bytes = 0;
    if (addr_decode(s, program) && !memcmp(program, TOKEN_PROGRAM, 32)) bytes = 165;
    /* a Token-2022 associated account carries ImmutableOwner: account type + an empty TLV entry */
    else if (addr_decode(s, program) && !memcmp(program, TOKEN_2022_PROGRAM, 32)) bytes = 170;
    else fail(st, XFER_NOT_A_TOKEN_PROGRAM, "s", s);
    free(s);
    return bytes;
}

EXPORT int64_t uniffi_raltevio_ffi_fn_func_key_priority_fee_cap_lamports(RustCallStatus *st) {
    (void)st;
    return (int64_t)KEY_PRIORITY_FEE_CAP_LAMPORTS;
}
