/*
 * Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
 * Group P: the checks of the transactions the server builds and the wallet cosigns (verified
 * pass, rotation, rotation cancel, move to balance, withdrawal). Each is compared with the exact
 * instructions stubs/FORMATS.md fixes for it. The key signs read-only and pays nothing, and every
 * cosignature that is present must verify. Only those cosignatures are handed back, beside the
 * message to sign.
 */
#include "product.h"

#include <sodium.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* SponsoredException and RotationException: 1 BadAddress(what, reason), 2 NotWhatWasAsked /
 * NotTheVeto(reason) */
enum { REFUSED = 2 };

static uint8_t COMPUTE_BUDGET[32];

__attribute__((constructor)) static void sponsored_init(void) {
    if (!addr_decode("ComputeBudget111111111111111111111111111111", COMPUTE_BUDGET)) abort();
}

/* ---------------------------------------------------------------- the transaction */

enum { MAX_IX = 4 };

typedef struct TxIx {
    const uint8_t *program, *accounts, *data; /* accounts: indexes into the static keys */
    size_t n, len;
} TxIx;

typedef struct Check {
    uint8_t *tx;
    size_t txlen;
    uint8_t keys[5][32]; /* the address arguments, in order */
    const uint8_t *sigs, *msg;
    size_t nsigs, len;
    SolMessage m;
    TxIx ix[MAX_IX]; /* the instructions other than Compute Budget ones */
    size_t nix;
    Ix want[2];
    char why[160];
} Check;

static const uint8_t *key_at(const Check *c, size_t i) { return c->m.keys + 32 * i; }

/* The wire transaction: signatures, then a message without lookup tables. NULL or why not. */
static const char *parse(Check *c) {
    size_t pos = 0, at;
    const char *reason;
    if (!shortvec_read(c->tx, c->txlen, &pos, &c->nsigs) || (c->txlen - pos) / 64 < c->nsigs)
        return "it is not a transaction";
    c->sigs = c->tx + pos;
    c->msg = c->sigs + 64 * c->nsigs;
    c->len = c->txlen - pos - 64 * c->nsigs;
    if (!sol_message_parse(c->msg, c->len, &c->m, &reason)) return reason;
    if (c->nsigs != c->m.num_required) return "its signatures do not match its signers";
    if (c->m.num_lookups) return "it takes accounts from lookup tables";
    at = c->m.instructions_at;
    for (size_t i = 0; i < c->m.num_instructions; i++) { /* already checked by the parser */
        TxIx x;
        x.program = key_at(c, c->msg[at++]);
        shortvec_read(c->msg, c->len, &at, &x.n);
        x.accounts = c->msg + at;
        at += x.n;
        shortvec_read(c->msg, c->len, &at, &x.len);
        x.data = c->msg + at;
        at += x.len;
        if (!memcmp(x.program, COMPUTE_BUDGET, 32)) continue;
        if (c->nix == MAX_IX) return "it holds more instructions than asked for";
        c->ix[c->nix++] = x;
    }
    return NULL;
}

/* The arguments: the transaction (ByteArray) and n named addresses. Every buffer is freed; 0 when
 * a failure is set, and then nothing is left to free. */
static int check_open(RustCallStatus *st, Check *c, RustBuffer tx, const char *const *what,
                      RustBuffer *args, int n) {
    int ok = 1;
    memset(c, 0, sizeof *c);
    c->tx = arg_bytes(tx, &c->txlen);
    for (int i = 0; i < n; i++) {
        char *b58 = arg_string(args[i], NULL);
        ok = ok && named_address(st, what[i], b58, c->keys[i]);
        free(b58);
    }
    if (ok && !c->tx) panic(st, "malformed ByteArray");
    const char *why = ok && c->tx ? parse(c) : NULL;
    if (why) fail(st, REFUSED, "s", why);
    if (ok && c->tx && !why) return 1;
    free(c->tx);
    return 0;
}

static const char *mismatch(Check *c, size_t n) {
    if (c->nix != n) {
        snprintf(c->why, sizeof c->why, "it holds %zu instructions, not the %zu asked for", c->nix,
                 n);
        return c->why;
    }
    for (size_t i = 0; i < n; i++) {
        const TxIx *x = &c->ix[i];
        const Ix *w = &c->want[i];
        const char *what = memcmp(x->program, w->program, 32) ? "is for another program"
                           : x->n != w->n                     ? "names other accounts"
                                                              : NULL;
        for (size_t k = 0; !what && k < x->n; k++)
            if (memcmp(key_at(c, x->accounts[k]), w->accounts[k].key, 32))
                what = "names other accounts";
        if (!what && (x->len != w->len || memcmp(x->data, w->data, x->len)))
            what = "carries other data";
        if (what) {
            snprintf(c->why, sizeof c->why, "instruction %zu %s than asked for", i + 1, what);
            return c->why;
        }
    }
    return NULL;
}

/* The key signs read-only and is not the fee payer; each other signature present verifies. */
static const char *roles_and_signatures(Check *c, const uint8_t key[32], int *mine) {
    *mine = -1;
    for (size_t i = 0; i < c->m.num_required && *mine < 0; i++)
        if (!memcmp(key_at(c, i), key, 32)) *mine = (int)i;
    if (*mine < 0) return "the key is not asked to sign it";
    if (*mine == 0) return "the key would pay its fee";
    if ((size_t)*mine < (size_t)(c->m.num_required - c->m.num_readonly_signed))
        return "it would write to the key's account";
    for (size_t i = 0; i < c->nsigs; i++) {
        const uint8_t *sig = c->sigs + 64 * i;
        if ((int)i == *mine || sodium_is_zero(sig, 64)) continue;
        if (crypto_sign_verify_detached(sig, c->msg, c->len, key_at(c, i)) != 0) {
            char *who = b58_encode(key_at(c, i), 32);
            snprintf(c->why, sizeof c->why, "the signature of %s does not verify", who);
            free(who);
            return c->why;
        }
    }
    return NULL;
}

/* The end of every check: on success w holds the message and the cosignatures. */
static int check_end(RustCallStatus *st, Check *c, size_t nwant, const uint8_t key[32],
                     Writer *w) {
    int mine;
    const char *why = mismatch(c, nwant);
    if (!why) why = roles_and_signatures(c, key, &mine);
    if (why) {
        fail(st, REFUSED, "s", why);
        return 0;
    }
    uint32_t present = 0;
    for (size_t i = 0; i < c->nsigs; i++)
        present += (int)i != mine && !sodium_is_zero(c->sigs + 64 * i, 64);
    wr_bytes(w, c->msg, c->len);
    wr_u32(w, present);
    for (size_t i = 0; i < c->nsigs; i++) {
        if ((int)i == mine || sodium_is_zero(c->sigs + 64 * i, 64)) continue;
        char *signer = b58_encode(key_at(c, i), 32);
        wr_str(w, signer);
        free(signer);
        wr_bytes(w, c->sigs + 64 * i, 64);
    }
    return 1;
}

static RustBuffer check_result(RustCallStatus *st, Check *c, size_t nwant,
                               const uint8_t key[32]) {
    Writer w = {0};
    RustBuffer out = check_end(st, c, nwant, key, &w) ? wr_finish(&w) : RB_NONE;
    free(c->tx);
    return out;
}

static RustBuffer refuse(RustCallStatus *st, Check *c, const char *why) {
    fail(st, REFUSED, "s", why);
    free(c->tx);
    return RB_NONE;
}

/* ---------------------------------------------------------------- expected instructions */

/* Token TransferChecked; the decimals are the transaction's own (a wrong value only fails) */
static void transfer_ix(Ix *ix, const uint8_t source[32], const uint8_t mint[32],
                        const uint8_t destination[32], const uint8_t owner[32], uint64_t amount,
                        const TxIx *seen) {
    memset(ix, 0, sizeof *ix);
    memcpy(ix->program, TOKEN_PROGRAM, 32);
    ix_add(ix, source, 0, 1);
    ix_add(ix, mint, 0, 0);
    ix_add(ix, destination, 0, 1);
    ix_add(ix, owner, 1, 0);
    ix->data[0] = 12;
    put_le64(ix->data + 1, amount);
    ix->data[9] = seen->len == 10 ? seen->data[9] : 0;
    ix->len = 10;
}

static void vault_ix(Ix *ix, const uint8_t vault[32], uint8_t tag, int arg) {
    memset(ix, 0, sizeof *ix);
    memcpy(ix->program, vault, 32);
    ix->data[0] = tag;
    ix->len = 1;
    if (arg >= 0) ix->data[ix->len++] = (uint8_t)arg;
}

/* account k of a seen instruction, or zeros if it has none (which then never matches) */
static const uint8_t *seen_account(const Check *c, const TxIx *x, size_t k) {
    static const uint8_t none[32];
    return k < x->n ? key_at(c, x->accounts[k]) : none;
}

#define UNDERIVABLE "an address it needs cannot be derived"

/* ---------------------------------------------------------------- the five checks */

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_check_sponsored_verified_pass(RustBuffer transaction,
    RustBuffer authority, RustBuffer vaultProgramId, RustBuffer bonnMint, RustCallStatus *st) {
    static const char *const what[] = {"authority", "vault program", "bonn mint"};
    RustBuffer args[] = {authority, vaultProgramId, bonnMint};
    Check c;
    if (!check_open(st, &c, transaction, what, args, 3)) return RB_NONE;
    const uint8_t *key = c.keys[0], *vault = c.keys[1], *mint = c.keys[2];
    const TxIx *pass = c.nix ? &c.ix[c.nix - 1] : NULL;
    if (!pass || pass->len != 2 || pass->data[1] > 1 || pass->n != 12)
        return refuse(st, &c, "it does not issue a verified pass");
    int creates = pass->data[1];
    const uint8_t *schema = seen_account(&c, pass, 8), *sas = seen_account(&c, pass, 10);
    uint8_t identity[32], link[32], config[32], community[32], credential[32], attestation[32];
    uint8_t source[32], fees[32];
    uint64_t fee = 0;
    memcpy(identity, seen_account(&c, pass, 3), 32);
    if ((creates && !vault_pda(vault, "identity", key, identity)) ||
        !vault_pda(vault, "key_link", key, link) ||
        !vault_pda(vault, "verification_config", NULL, config) ||
        !vault_pda(vault, "community_vault", NULL, community) ||
        !sas_credential(community, sas, credential) ||
        !sas_attestation(credential, schema, identity, sas, attestation) ||
        !ata_find(key, mint, TOKEN_PROGRAM, source) ||
        !ata_find(community, mint, TOKEN_PROGRAM, fees))
        return refuse(st, &c, UNDERIVABLE);
    size_t n = 0;
    if (c.nix == 2) { /* the fee, paid first from the key's own BONN account */
        fee = c.ix[0].len == 10 ? le64(c.ix[0].data + 1) : 0;
        transfer_ix(&c.want[n++], source, mint, fees, key, fee, &c.ix[0]);
    }
    Ix *issue = &c.want[n++];
    vault_ix(issue, vault, VAULT_ISSUE_PASS, creates);
    ix_add(issue, key_at(&c, 0), 1, 1);
    ix_add(issue, seen_account(&c, pass, 1), 1, 0); /* the verification authority */
    ix_add(issue, key, 1, 0);
    ix_add(issue, identity, 0, 1);
    ix_add(issue, link, 0, 1);
    ix_add(issue, config, 0, 0);
    ix_add(issue, community, 0, 0);
    ix_add(issue, credential, 0, 0);
    ix_add(issue, schema, 0, 0);
    ix_add(issue, attestation, 0, 1);
    ix_add(issue, sas, 0, 0);
    ix_add(issue, SYSTEM_PROGRAM, 0, 0);
    Writer w = {0};
    RustBuffer out = RB_NONE;
    if (check_end(st, &c, n, key, &w)) {
        char *id = b58_encode(identity, 32);
        wr_str(&w, id);
        wr_u8(&w, (uint8_t)creates);
        wr_u64(&w, fee);
        free(id);
        out = wr_finish(&w);
    }
    free(c.tx);
    return out;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_check_sponsored_rotation(RustBuffer transaction,
    RustBuffer identity, RustBuffer newAuthority, RustBuffer vaultProgramId, RustCallStatus *st) {
    static const char *const what[] = {"identity", "new authority", "vault program"};
    RustBuffer args[] = {identity, newAuthority, vaultProgramId};
    Check c;
    uint8_t config[32];
    if (!check_open(st, &c, transaction, what, args, 3)) return RB_NONE;
    if (!c.nix || !vault_pda(c.keys[2], "verification_config", NULL, config))
        return refuse(st, &c, "it does not start a rotation");
    Ix *start = &c.want[0];
    vault_ix(start, c.keys[2], VAULT_START_ROTATION, 0 /* FAST */);
    ix_add(start, key_at(&c, 0), 1, 1);
    ix_add(start, seen_account(&c, &c.ix[0], 1), 1, 0); /* the verification authority */
    ix_add(start, c.keys[1], 1, 0);
    ix_add(start, c.keys[0], 0, 1);
    ix_add(start, config, 0, 0);
    return check_result(st, &c, 1, c.keys[1]);
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_check_sponsored_cancel_rotation(
    RustBuffer transaction, RustBuffer identity, RustBuffer authority, RustBuffer feePayer,
    RustBuffer vaultProgramId, RustCallStatus *st) {
    static const char *const what[] = {"identity", "authority", "fee payer", "vault program"};
    RustBuffer args[] = {identity, authority, feePayer, vaultProgramId};
    Check c;
    if (!check_open(st, &c, transaction, what, args, 4)) return RB_NONE;
    if (memcmp(key_at(&c, 0), c.keys[2], 32))
        return refuse(st, &c, "its fee payer is not the relayer that answered");
    Ix *cancel = &c.want[0];
    vault_ix(cancel, c.keys[3], VAULT_CANCEL_ROTATION, -1);
    ix_add(cancel, c.keys[2], 1, 1);
    ix_add(cancel, c.keys[1], 1, 0);
    ix_add(cancel, c.keys[0], 0, 1);
    return check_result(st, &c, 1, c.keys[1]);
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_check_sponsored_move_to_balance(
    RustBuffer transaction, RustBuffer key, RustBuffer identity, int64_t amount,
    RustBuffer bonnMint, RustCallStatus *st) {
    static const char *const what[] = {"key", "identity", "bonn mint"};
    RustBuffer args[] = {key, identity, bonnMint};
    Check c;
    uint8_t source[32], purse[32];
    if (!check_open(st, &c, transaction, what, args, 3)) return RB_NONE;
    const uint8_t *k = c.keys[0], *id = c.keys[1], *mint = c.keys[2];
    if (!c.nix || !ata_find(k, mint, TOKEN_PROGRAM, source) ||
        !ata_find(id, mint, TOKEN_PROGRAM, purse))
        return refuse(st, &c, "it does not move anything to the Balance");
    size_t n = 0;
    if (c.nix == 2) { /* the purse's creation first, paid by the fee payer */
        Ix *create = &c.want[n++];
        memset(create, 0, sizeof *create);
        memcpy(create->program, ATA_PROGRAM, 32);
        ix_add(create, key_at(&c, 0), 1, 1);
        ix_add(create, purse, 0, 1);
        ix_add(create, id, 0, 0);
        ix_add(create, mint, 0, 0);
        ix_add(create, SYSTEM_PROGRAM, 0, 0);
        ix_add(create, TOKEN_PROGRAM, 0, 0);
        create->data[0] = 1; /* CreateIdempotent */
        create->len = 1;
    }
    transfer_ix(&c.want[n], source, mint, purse, k, (uint64_t)amount, &c.ix[c.nix - 1]);
    return check_result(st, &c, n + 1, k);
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_check_sponsored_withdraw(RustBuffer transaction,
    RustBuffer authority, RustBuffer identity, RustBuffer destination, int64_t amount,
    RustBuffer vaultProgramId, RustBuffer bonnMint, RustCallStatus *st) {
    static const char *const what[] = {"authority", "identity", "destination", "vault program",
                                       "bonn mint"};
    RustBuffer args[] = {authority, identity, destination, vaultProgramId, bonnMint};
    Check c;
    if (!check_open(st, &c, transaction, what, args, 5)) return RB_NONE;
    if (!withdraw_ix(&c.want[0], key_at(&c, 0), c.keys[0], c.keys[1], c.keys[2], c.keys[4],
                     (uint64_t)amount, c.keys[3]))
        return refuse(st, &c, UNDERIVABLE);
    return check_result(st, &c, 1, c.keys[0]);
}
