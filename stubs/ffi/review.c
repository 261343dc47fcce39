/*
 * Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
 * Group M: reviewing a transaction that someone else built for this wallet to sign (a web page's
 * signTransaction, a Solana Pay transaction request), and adding the wallet's signature to it
 * afterwards. A review decodes each instruction into what it does (RequestAction), names the
 * programs, the fee payer and the other signers, and refuses what the wallet must never sign: a
 * transaction it is not asked to sign or has signed, a bad signature, a malformed compute
 * budget, a durable nonce (it would never expire), handing the wallet account to another program,
 * or a priority fee the wallet would pay above its cap.
 */
#include "solana.h"

#include <stdlib.h>
#include <string.h>

#include <sodium.h>

/* What can go wrong, and its tag in PageException and in SolanaPayException */
enum { E_BAD_ADDRESS, E_NOT_A_TRANSACTION, E_NOT_FOR_THIS_WALLET, E_ALREADY_SIGNED,
       E_BAD_SIGNATURE, E_NOT_WHAT_WAS_SHOWN, E_WRONG_SIGNATURE, E_BAD_COMPUTE_BUDGET,
       E_PRIORITY_FEE_TOO_HIGH, E_GIVES_AWAY_THE_WALLET, E_DURABLE_NONCE, E_LEGACY,
       E_MISSING_SIGNATURE };
static const int32_t PAGE_TAG[] = {1, 2, 3, 4, 5, 6, 7, 14, 15, 16, 17, 0, 0};
static const int32_t PAY_TAG[] = {6, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 7, 12};
#define TAG(pay, e) ((pay) ? PAY_TAG[e] : PAGE_TAG[e])

/* ProgramKind */
enum { K_SYSTEM = 1, K_COMPUTE_BUDGET, K_TOKEN, K_TOKEN2022, K_ASSOCIATED_TOKEN, K_MEMO,
       K_RALTEVIO_VAULT, K_UNKNOWN };
/* RequestAction tags */
enum { A_LINK_KEY = 1, A_SOL_TRANSFER, A_TOKEN_TRANSFER, A_CREATE_ACCOUNT, A_ASSIGN, A_APPROVE,
       A_REVOKE, A_SET_AUTHORITY, A_CLOSE_ACCOUNT, A_BURN, A_CREATE_TOKEN_ACCOUNT, A_MEMO,
       A_OTHER };
#define VAULT_LINK_KEY 5 /* the vault program's LinkKey (stubs/FORMATS.md) */
#define MAX_COMPUTE_UNITS 1400000ULL
#define DEFAULT_UNITS_PER_INSTRUCTION 200000ULL

typedef struct Review {
    int pay;                 /* Solana Pay (else a web page) */
    SolTx t;
    uint8_t account[32], vault[32];
    int mine;                /* the wallet's signer index */
    Writer actions, programs;
    uint32_t nactions, nprograms;
    uint8_t seen[256];       /* programs already named */
    int bad_budget, nonce, gives_away;
    int has_limit, has_price, has_heap, has_data_limit;
    uint64_t unit_limit, unit_price;
    size_t instructions;     /* other than compute budget ones */
} Review;

static int kind_of(const Review *v, const uint8_t *p) {
    if (!memcmp(p, SYSTEM_PROGRAM, 32)) return K_SYSTEM;
    if (!memcmp(p, COMPUTE_BUDGET_PROGRAM, 32)) return K_COMPUTE_BUDGET;
    if (!memcmp(p, TOKEN_PROGRAM, 32)) return K_TOKEN;
    if (!memcmp(p, TOKEN_2022_PROGRAM, 32)) return K_TOKEN2022;
    if (!memcmp(p, ATA_PROGRAM, 32)) return K_ASSOCIATED_TOKEN;
    if (!memcmp(p, MEMO_PROGRAM, 32) || !memcmp(p, MEMO_V1_PROGRAM, 32)) return K_MEMO;
    if (!memcmp(p, v->vault, 32)) return K_RALTEVIO_VAULT;
    return K_UNKNOWN;
}

/* The instruction's k-th account: NULL when it comes from a lookup table or is not there */
static const uint8_t *acct(const Review *v, const SolIx *ix, size_t k) {
    return k < ix->n ? sol_key(&v->t, ix->accounts[k]) : NULL;
}

static int is_wallet(const Review *v, const uint8_t *key) {
    return key && !memcmp(key, v->account, 32);
}

static void wr_opt_key(Writer *w, const uint8_t *key) {
    wr_u8(w, key != NULL);
    if (key) wr_address(w, key);
}

static void wr_opt_u8(Writer *w, int present, uint8_t value) {
    wr_u8(w, (uint8_t)present);
    if (present) wr_u8(w, value);
}

/* Compute budget: unit limit (2), unit price (3), heap frame (1), loaded data limit (4), each
 * once at most and exactly as long as its value, as the runtime demands. */
static void compute_budget(Review *v, const SolIx *ix) {
    static const size_t lens[] = {0, 5, 5, 9, 5};
    int tag = ix->len ? ix->data[0] : -1;
    int *once[] = {NULL, &v->has_heap, &v->has_limit, &v->has_price, &v->has_data_limit};
    if (tag < 1 || tag > 4 || ix->len != lens[tag] || *once[tag]) {
        v->bad_budget = 1;
        return;
    }
    *once[tag] = 1;
    if (tag == 2) v->unit_limit = load_le(ix->data + 1, 4);
    if (tag == 3) v->unit_price = load_le(ix->data + 1, 8);
}

/* Tag + fields of an Other action */
static void other(Review *v, const SolIx *ix, const uint8_t *program, int kind) {
    int listed = 0;
    for (size_t k = 0; k < ix->n; k++) listed |= ix->accounts[k] == (size_t)v->mine;
    wr_u32(&v->actions, A_OTHER);
    wr_address(&v->actions, program);
    wr_u32(&v->actions, (uint32_t)kind);
    wr_u8(&v->actions, (uint8_t)listed); /* the wallet lends it its signature */
}

static int system_action(Review *v, const SolIx *ix, size_t position) {
    const uint8_t *d = ix->data;
    uint32_t tag = ix->len >= 4 ? (uint32_t)load_le(d, 4) : 99;
    Writer *w = &v->actions;
    if (tag == 4 && position == 0) v->nonce = 1; /* AdvanceNonceAccount first: a nonce transaction */
    if ((tag == 1 || tag == 10) && is_wallet(v, acct(v, ix, 0))) v->gives_away = 1; /* Assign */
    if (tag == 0 && ix->len == 52 && ix->n >= 2) { /* CreateAccount: lamports, space, owner */
        wr_u32(w, A_CREATE_ACCOUNT);
        wr_opt_key(w, acct(v, ix, 0));
        wr_opt_key(w, acct(v, ix, 1));
        wr_u64(w, load_le(d + 4, 8));
        wr_address(w, d + 20);
        wr_u8(w, (uint8_t)is_wallet(v, acct(v, ix, 0)));
    } else if (tag == 1 && ix->len == 36 && ix->n >= 1) { /* Assign: owner */
        wr_u32(w, A_ASSIGN);
        wr_opt_key(w, acct(v, ix, 0));
        wr_address(w, d + 4);
    } else if (tag == 2 && ix->len == 12 && ix->n >= 2) { /* Transfer: lamports */
        wr_u32(w, A_SOL_TRANSFER);
        wr_opt_key(w, acct(v, ix, 0));
        wr_opt_key(w, acct(v, ix, 1));
        wr_u64(w, load_le(d + 4, 8));
        wr_u8(w, (uint8_t)is_wallet(v, acct(v, ix, 0)));
    } else {
        return 0;
    }
    return 1;
}

/* SPL Token and Token-2022 share these instructions */
static int token_action(Review *v, const SolIx *ix) {
    const uint8_t *d = ix->data;
    int tag = ix->len ? d[0] : -1, checked = tag == 12 || tag == 13 || tag == 15;
    size_t amount_len = checked ? 10 : 9;
    Writer *w = &v->actions;
    /* account slots: source or account, mint (checked forms and Burn), other side, authority */
    switch (tag) {
    case 3: case 12: case 4: case 13: { /* Transfer, TransferChecked, Approve, ApproveChecked */
        size_t mint = checked ? 1 : 0, other = checked ? 2 : 1, owner = checked ? 3 : 2;
        if (ix->len != amount_len || ix->n <= owner) return 0;
        int approve = tag == 4 || tag == 13;
        wr_u32(w, approve ? A_APPROVE : A_TOKEN_TRANSFER);
        if (approve) wr_opt_key(w, acct(v, ix, 0));
        else wr_opt_key(w, acct(v, ix, owner));
        wr_opt_key(w, acct(v, ix, other));
        wr_opt_key(w, checked ? acct(v, ix, mint) : NULL);
        wr_u64(w, load_le(d + 1, 8));
        wr_opt_u8(w, checked, checked ? d[9] : 0);
        wr_u8(w, (uint8_t)is_wallet(v, acct(v, ix, owner)));
        return 1;
    }
    case 5: /* Revoke */
        if (ix->len != 1 || ix->n < 2) return 0;
        wr_u32(w, A_REVOKE);
        wr_opt_key(w, acct(v, ix, 0));
        return 1;
    case 6: /* SetAuthority: authority type, then an optional new authority */
        if (ix->n < 2 || ix->len < 3 || ix->len != (d[2] ? 35u : 3u)) return 0;
        wr_u32(w, A_SET_AUTHORITY);
        wr_opt_key(w, acct(v, ix, 0));
        wr_opt_key(w, acct(v, ix, 1));
        wr_opt_key(w, d[2] ? d + 3 : NULL);
        return 1;
    case 9: /* CloseAccount */
        if (ix->len != 1 || ix->n < 3) return 0;
        wr_u32(w, A_CLOSE_ACCOUNT);
        wr_opt_key(w, acct(v, ix, 0));
        wr_opt_key(w, acct(v, ix, 1));
        wr_u8(w, (uint8_t)is_wallet(v, acct(v, ix, 2)));
        wr_u8(w, (uint8_t)is_wallet(v, acct(v, ix, 1)));
        return 1;
    case 8: case 15: /* Burn, BurnChecked: account, mint, owner */
        if (ix->len != amount_len || ix->n < 3) return 0;
        wr_u32(w, A_BURN);
        wr_opt_key(w, acct(v, ix, 0));
        wr_opt_key(w, acct(v, ix, 1));
        wr_u64(w, load_le(d + 1, 8));
        wr_opt_u8(w, checked, checked ? d[9] : 0);
        wr_u8(w, (uint8_t)is_wallet(v, acct(v, ix, 2)));
        return 1;
    }
    return 0;
}

static int decode(Review *v, const SolIx *ix, int kind, size_t position) {
    Writer *w = &v->actions;
    switch (kind) {
    case K_SYSTEM:
        return system_action(v, ix, position);
    case K_TOKEN: case K_TOKEN2022:
        return token_action(v, ix);
    case K_ASSOCIATED_TOKEN: /* Create, CreateIdempotent: payer, account, owner, mint, ... */
        if (ix->len > 1 || (ix->len && ix->data[0] > 1) || ix->n < 4) return 0;
        wr_u32(w, A_CREATE_TOKEN_ACCOUNT);
        wr_opt_key(w, acct(v, ix, 0));
        wr_opt_key(w, acct(v, ix, 2));
        wr_opt_key(w, acct(v, ix, 3));
        wr_u8(w, (uint8_t)is_wallet(v, acct(v, ix, 0)));
        return 1;
    case K_MEMO:
        wr_u32(w, A_MEMO);
        wr_bytes(w, ix->data, ix->len);
        return 1;
    case K_RALTEVIO_VAULT: { /* LinkKey: payer, existing authority, identity, new authority */
        const uint8_t *existing = acct(v, ix, 1), *identity = acct(v, ix, 2),
                      *added = acct(v, ix, 3);
        if (ix->len != 1 || ix->data[0] != VAULT_LINK_KEY || !existing || !identity || !added)
            return 0;
        wr_u32(w, A_LINK_KEY);
        wr_address(w, identity);
        wr_address(w, added);
        wr_address(w, existing);
        wr_u8(w, (uint8_t)is_wallet(v, added));
        return 1;
    }
    }
    return 0;
}

static void instructions(Review *v) {
    size_t at = v->t.m.instructions_at;
    for (size_t i = 0; i < v->t.m.num_instructions; i++) {
        SolIx ix;
        sol_ix_next(&v->t, &at, &ix);
        const uint8_t *program = sol_key(&v->t, ix.program);
        int kind = kind_of(v, program);
        if (!v->seen[ix.program]) {
            v->seen[ix.program] = 1;
            wr_address(&v->programs, program); /* ProgramCall: programId, kind */
            wr_u32(&v->programs, (uint32_t)kind);
            v->nprograms++;
        }
        if (kind == K_COMPUTE_BUDGET) {
            compute_budget(v, &ix);
            continue;
        }
        v->instructions++;
        if (!decode(v, &ix, kind, i)) other(v, &ix, program, kind);
        v->nactions++;
    }
}

/* micro-lamports per unit × units, rounded up to lamports; the runtime's default limit is
 * 200,000 units an instruction, and no limit goes above 1.4 million */
static uint64_t priority_fee(const Review *v) {
    uint64_t units = v->has_limit ? v->unit_limit : DEFAULT_UNITS_PER_INSTRUCTION * v->instructions;
    if (units > MAX_COMPUTE_UNITS) units = MAX_COMPUTE_UNITS;
    unsigned __int128 micro = (unsigned __int128)units * v->unit_price + 999999;
    return (uint64_t)(micro / 1000000);
}

static int named(RustCallStatus *st, int pay, const char *what, const char *b58, uint8_t out[32]) {
    const char *problem = addr_parse(b58, out);
    if (problem) fail(st, TAG(pay, E_BAD_ADDRESS), "ss", what, problem);
    return !problem;
}

static RustBuffer review(RustCallStatus *st, int pay, RustBuffer transaction, RustBuffer account,
                         RustBuffer fresh, RustBuffer vault) {
    Review v;
    memset(&v, 0, sizeof v);
    v.pay = pay;
    size_t n;
    uint8_t *tx = arg_bytes(transaction, &n), blockhash[32];
    char *acct_b58 = arg_string(account, NULL), *vault_b58 = arg_string(vault, NULL);
    Reader fr = rd_open(fresh);
    char *fresh_b58 = pay && rd_u8(&fr) ? rd_str(&fr) : NULL;
    int fresh_ok = !pay || rd_done(&fr);
    rd_close(&fr);
    const char *reason;
    RustBuffer out = RB_NONE;
    int ok = 0;
    if (!tx || !fresh_ok) panic(st, "malformed argument");
    else if (!named(st, pay, "account", acct_b58, v.account) ||
             !named(st, pay, "vaultProgramId", vault_b58, v.vault) ||
             (fresh_b58 && !named(st, pay, "freshBlockhash", fresh_b58, blockhash))) {
    } else if (n > TX_LIMIT) {
        fail(st, TAG(pay, E_NOT_A_TRANSACTION), "s", "it is longer than 1232 bytes");
    } else if (!sol_tx_parse(tx, n, &v.t, &reason)) {
        fail(st, TAG(pay, E_NOT_A_TRANSACTION), "s", reason);
    } else if (pay && !v.t.m.versioned) {
        fail(st, TAG(pay, E_LEGACY), "");
    } else if ((v.mine = sol_signer_index(&v.t, v.account)) < 0) {
        fail(st, TAG(pay, E_NOT_FOR_THIS_WALLET), "");
    } else if (!sodium_is_zero(v.t.sigs + 64 * v.mine, 64)) {
        fail(st, TAG(pay, E_ALREADY_SIGNED), "");
    } else {
        ok = 1;
        for (size_t i = 0; ok && i < v.t.nsigs; i++) {
            const uint8_t *sig = v.t.sigs + 64 * i;
            if (sodium_is_zero(sig, 64) ||
                !crypto_sign_verify_detached(sig, v.t.msg, v.t.len, sol_key(&v.t, i)))
                continue;
            char *who = b58_encode(sol_key(&v.t, i), 32);
            fail(st, TAG(pay, E_BAD_SIGNATURE), "s", who);
            free(who);
            ok = 0;
        }
    }
    if (ok) {
        instructions(&v);
        uint64_t fee = priority_fee(&v);
        int wallet_pays = v.mine == 0;
        if (v.bad_budget) fail(st, TAG(pay, E_BAD_COMPUTE_BUDGET), "");
        else if (v.nonce) fail(st, TAG(pay, E_DURABLE_NONCE), "");
        else if (v.gives_away) fail(st, TAG(pay, E_GIVES_AWAY_THE_WALLET), "");
        else if (wallet_pays && fee > KEY_PRIORITY_FEE_CAP_LAMPORTS)
            fail(st, TAG(pay, E_PRIORITY_FEE_TOO_HIGH), "UU", fee, KEY_PRIORITY_FEE_CAP_LAMPORTS);
        else {
            Writer w = {0};
            size_t at = (size_t)(v.t.m.blockhash - v.t.msg);
            wr_u32(&w, (uint32_t)v.t.len); /* message, with a fresh blockhash when one is given */
            wr_raw(&w, v.t.msg, at);
            wr_raw(&w, fresh_b58 ? blockhash : v.t.m.blockhash, 32);
            wr_raw(&w, v.t.msg + at + 32, v.t.len - at - 32);
            if (!pay) wr_u8(&w, !v.t.m.versioned);
            wr_address(&w, fresh_b58 ? blockhash : v.t.m.blockhash);
            if (pay) wr_u8(&w, fresh_b58 != NULL);
            wr_address(&w, sol_key(&v.t, 0));
            wr_u8(&w, (uint8_t)wallet_pays);
            wr_u8(&w, (uint8_t)sol_writable(&v.t, (size_t)v.mine));
            for (int awaiting = 0; awaiting <= !pay; awaiting++) { /* cosigners, awaiting */
                size_t count = 0;
                for (size_t i = 0; i < v.t.nsigs; i++)
                    count += (int)i != v.mine && (!awaiting || sodium_is_zero(v.t.sigs + 64 * i, 64));
                wr_u32(&w, (uint32_t)count);
                for (size_t i = 0; i < v.t.nsigs; i++)
                    if ((int)i != v.mine && (!awaiting || sodium_is_zero(v.t.sigs + 64 * i, 64)))
                        wr_address(&w, sol_key(&v.t, i));
            }
            wr_u8(&w, v.t.m.num_lookups > 0);
            wr_u32(&w, v.nprograms);
            wr_raw(&w, v.programs.data, v.programs.len);
            wr_u32(&w, v.nactions);
            wr_raw(&w, v.actions.data, v.actions.len);
            wr_u64(&w, fee);
            out = wr_finish(&w);
        }
    }
    wr_discard(&v.actions);
    wr_discard(&v.programs);
    free(tx);
    free(acct_b58);
    free(vault_b58);
    free(fresh_b58);
    return out;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_review_page_transaction(RustBuffer transaction,
                                                                     RustBuffer account,
                                                                     RustBuffer vaultProgramId,
                                                                     RustCallStatus *st) {
    return review(st, 0, transaction, account, RB_NONE, vaultProgramId);
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_review_transaction_request(
    RustBuffer transaction, RustBuffer account, RustBuffer freshBlockhash,
    RustBuffer vaultProgramId, RustCallStatus *st) {
    return review(st, 1, transaction, account, freshBlockhash, vaultProgramId);
}

/* ---------------------------------------------------------------- completing */

/* The transaction as reviewed, with the wallet's signature in its slot. A page's transaction must
 * carry exactly the reviewed message; a Solana Pay one may differ in the blockhash alone (the
 * review put a fresh one in), and then only the signatures over the reviewed message are kept,
 * all of which must be there. */
static RustBuffer complete(RustCallStatus *st, int pay, RustBuffer transaction,
                           RustBuffer reviewedMessage, RustBuffer signature) {
    size_t n, len, siglen;
    uint8_t *tx = arg_bytes(transaction, &n), *msg = arg_bytes(reviewedMessage, &len), key[32];
    Reader r = rd_open(signature);
    char *signer = rd_str(&r);
    const uint8_t *sig = rd_bytes(&r, &siglen);
    const char *reason;
    SolTx t, reviewed;
    RustBuffer out = RB_NONE;
    if (!tx || !msg || !rd_done(&r)) {
        panic(st, "malformed argument");
    } else if (!named(st, pay, "signer", signer, key)) {
    } else if (!sol_tx_parse(tx, n, &t, &reason) || !sol_msg_open(msg, len, &reviewed, &reason)) {
        fail(st, TAG(pay, E_NOT_A_TRANSACTION), "s", reason);
    } else {
        size_t at = (size_t)(reviewed.m.blockhash - msg);
        int same = t.len == len && !memcmp(t.msg, msg, at) &&
                   !memcmp(t.msg + at + 32, msg + at + 32, len - at - 32) &&
                   (pay || !memcmp(t.msg + at, msg + at, 32));
        int slot = sol_signer_index(&reviewed, key);
        if (!same) fail(st, TAG(pay, E_NOT_WHAT_WAS_SHOWN), "");
        else if (slot < 0 || siglen != 64 || crypto_sign_verify_detached(sig, msg, len, key))
            fail(st, TAG(pay, E_WRONG_SIGNATURE), "");
        else {
            Writer w = {0}, signed_tx = {0};
            uint8_t *sigs = calloc(t.nsigs, 64);
            if (!sigs) abort();
            int missing = -1;
            for (size_t i = 0; i < t.nsigs; i++) {
                const uint8_t *theirs = t.sigs + 64 * i;
                if ((int)i == slot) memcpy(sigs + 64 * i, sig, 64);
                else if (!crypto_sign_verify_detached(theirs, msg, len, sol_key(&reviewed, i)))
                    memcpy(sigs + 64 * i, theirs, 64);
                else if (missing < 0) missing = (int)i;
            }
            if (pay && missing >= 0) {
                char *who = b58_encode(sol_key(&reviewed, (size_t)missing), 32);
                fail(st, TAG(pay, E_MISSING_SIGNATURE), "s", who);
                free(who);
            } else {
                wr_raw(&signed_tx, tx, n - t.nsigs * 64 - len); /* the signature count */
                wr_raw(&signed_tx, sigs, 64 * t.nsigs);
                wr_raw(&signed_tx, msg, len);
                wr_bytes(&w, signed_tx.data, signed_tx.len);
                out = wr_finish(&w);
            }
            wr_discard(&signed_tx);
            free(sigs);
        }
    }
    rd_close(&r);
    free(signer);
    free(tx);
    free(msg);
    return out;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_complete_page_transaction(RustBuffer transaction,
                                                                       RustBuffer reviewedMessage,
                                                                       RustBuffer signature,
                                                                       RustCallStatus *st) {
    return complete(st, 0, transaction, reviewedMessage, signature);
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_complete_transaction_request(
    RustBuffer transaction, RustBuffer reviewedMessage, RustBuffer signature,
    RustCallStatus *st) {
    return complete(st, 1, transaction, reviewedMessage, signature);
}
