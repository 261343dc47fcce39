/*
 * Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
 * The product's own accounts (groups G', I', J and K): the vault program's addresses, identity
 * cards, key links, reputation and configs, the purse, the WithdrawBonn instruction, the BONN
 * curve state and the verified pass (a standard SAS attestation with the product's data). Every
 * layout, seed and tag is the one stubs/FORMATS.md fixes, which the server stand-in also follows.
 */
#include "product.h"

#include <stdlib.h>
#include <string.h>

/* ---------------------------------------------------------------- shared with sponsored.c */

void put_le64(uint8_t *p, uint64_t v) {
    for (int i = 0; i < 8; i++) p[i] = (uint8_t)(v >> 8 * i);
}

uint64_t le64(const uint8_t *p) {
    uint64_t v = 0;
    for (int i = 7; i >= 0; i--) v = v << 8 | p[i];
    return v;
}

static uint32_t le32(const uint8_t *p) {
    return (uint32_t)p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24;
}

int named_address(RustCallStatus *st, const char *what, const char *b58, uint8_t out[32]) {
    const char *problem = addr_parse(b58, out);
    if (problem) fail(st, 1, "ss", what, problem);
    return !problem;
}

RustBuffer address_result(const uint8_t key[32]) {
    char *s = b58_encode(key, 32);
    RustBuffer out = rb_string(s);
    free(s);
    return out;
}

void ix_add(Ix *ix, const uint8_t key[32], int signer, int writable) {
    Meta *m = &ix->accounts[ix->n++];
    memcpy(m->key, key, 32);
    m->signer = (uint8_t)signer;
    m->writable = (uint8_t)writable;
}

int vault_pda(const uint8_t vault[32], const char *name, const uint8_t *key, uint8_t out[32]) {
    const uint8_t *seeds[2] = {(const uint8_t *)name, key};
    size_t lens[2] = {strlen(name), 32};
    return pda_find(seeds, lens, key ? 2 : 1, vault, out, NULL);
}

int sas_credential(const uint8_t community[32], const uint8_t sas[32], uint8_t out[32]) {
    const uint8_t *seeds[3] = {(const uint8_t *)"credential", community, (const uint8_t *)"verified"};
    size_t lens[3] = {10, 32, 8};
    return pda_find(seeds, lens, 3, sas, out, NULL);
}

int sas_attestation(const uint8_t credential[32], const uint8_t schema[32],
                    const uint8_t subject[32], const uint8_t sas[32], uint8_t out[32]) {
    const uint8_t *seeds[4] = {(const uint8_t *)"attestation", credential, schema, subject};
    size_t lens[4] = {11, 32, 32, 32};
    return pda_find(seeds, lens, 4, sas, out, NULL);
}

int withdraw_ix(Ix *ix, const uint8_t payer[32], const uint8_t authority[32],
                const uint8_t identity[32], const uint8_t destination[32], const uint8_t mint[32],
                uint64_t amount, const uint8_t vault[32]) {
    uint8_t purse[32], to[32], config[32], community[32], fees[32];
    if (!ata_find(identity, mint, TOKEN_PROGRAM, purse) ||
        !ata_find(destination, mint, TOKEN_PROGRAM, to) ||
        !vault_pda(vault, "economics_config", NULL, config) ||
        !vault_pda(vault, "community_vault", NULL, community) ||
        !ata_find(community, mint, TOKEN_PROGRAM, fees))
        return 0;
    memset(ix, 0, sizeof *ix);
    memcpy(ix->program, vault, 32);
    ix_add(ix, payer, 1, 1);
    ix_add(ix, authority, 1, 0);
    ix_add(ix, identity, 0, 0);
    ix_add(ix, purse, 0, 1);
    ix_add(ix, destination, 0, 0);
    ix_add(ix, to, 0, 1);
    ix_add(ix, mint, 0, 0);
    ix_add(ix, config, 0, 0);
    ix_add(ix, community, 0, 0);
    ix_add(ix, fees, 0, 1);
    ix_add(ix, TOKEN_PROGRAM, 0, 0);
    ix_add(ix, ATA_PROGRAM, 0, 0);
    ix_add(ix, SYSTEM_PROGRAM, 0, 0);
    ix->data[0] = VAULT_WITHDRAW_BONN;
    put_le64(ix->data + 1, amount);
    ix->len = 9;
    return 1;
}

/* ---------------------------------------------------------------- addresses */

#define NO_BUMP "no bump gives an address off the curve"

/* PDA(seed [, key]; program) as a String result. CardException and StatsException both have
 * BadAddress at tag 1; underivable is the caller's tag. */
static RustBuffer vault_address(RustCallStatus *st, int32_t underivable, const char *seed,
                                const char *key_what, RustBuffer key_arg, RustBuffer program_arg) {
    char *key_b58 = key_what ? arg_string(key_arg, NULL) : NULL;
    char *program_b58 = arg_string(program_arg, NULL);
    uint8_t key[32], program[32], out[32];
    RustBuffer result = RB_NONE;
    if (named_address(st, "vault program", program_b58, program) &&
        (!key_what || named_address(st, key_what, key_b58, key))) {
        if (vault_pda(program, seed, key_what ? key : NULL, out)) result = address_result(out);
        else fail(st, underivable, "s", NO_BUMP);
    }
    free(key_b58);
    free(program_b58);
    return result;
}

enum { CARD_UNDERIVABLE = 8, STATS_UNDERIVABLE = 9, SWAP_UNDERIVABLE = 6 };

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_key_link_address(RustBuffer key,
    RustBuffer vaultProgramId, RustCallStatus *st) {
    return vault_address(st, CARD_UNDERIVABLE, "key_link", "key", key, vaultProgramId);
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_reputation_address(RustBuffer identity,
    RustBuffer vaultProgramId, RustCallStatus *st) {
    return vault_address(st, STATS_UNDERIVABLE, "reputation", "identity", identity,
                         vaultProgramId);
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_community_vault_address(
    RustBuffer vaultProgramId, RustCallStatus *st) {
    return vault_address(st, STATS_UNDERIVABLE, "community_vault", NULL, RB_NONE, vaultProgramId);
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_economics_config_address(
    RustBuffer vaultProgramId, RustCallStatus *st) {
    return vault_address(st, STATS_UNDERIVABLE, "economics_config", NULL, RB_NONE,
                         vaultProgramId);
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_verification_config_address(
    RustBuffer vaultProgramId, RustCallStatus *st) {
    return vault_address(st, STATS_UNDERIVABLE, "verification_config", NULL, RB_NONE,
                         vaultProgramId);
}

/* SwapException: the purse is the identity's associated BONN account under the Token program */
EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_purse_address(RustBuffer identity,
    RustBuffer bonnMint, RustCallStatus *st) {
    char *identity_b58 = arg_string(identity, NULL), *mint_b58 = arg_string(bonnMint, NULL);
    uint8_t id[32], mint[32], purse[32];
    RustBuffer out = RB_NONE;
    if (named_address(st, "identity", identity_b58, id) &&
        named_address(st, "bonn mint", mint_b58, mint)) {
        if (ata_find(id, mint, TOKEN_PROGRAM, purse)) out = address_result(purse);
        else fail(st, SWAP_UNDERIVABLE, "s", NO_BUMP);
    }
    free(identity_b58);
    free(mint_b58);
    return out;
}

/* SAS credential: PDA("credential", community vault, "verified"; SAS) */
EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_sas_credential_address(
    RustBuffer communityVault, RustBuffer sasProgramId, RustCallStatus *st) {
    char *community_b58 = arg_string(communityVault, NULL);
    char *sas_b58 = arg_string(sasProgramId, NULL);
    uint8_t community[32], sas[32], out[32];
    RustBuffer result = RB_NONE;
    if (named_address(st, "community vault", community_b58, community) &&
        named_address(st, "sas program", sas_b58, sas)) {
        if (sas_credential(community, sas, out)) result = address_result(out);
        else fail(st, STATS_UNDERIVABLE, "s", NO_BUMP);
    }
    free(community_b58);
    free(sas_b58);
    return result;
}

/* SAS attestation: PDA("attestation", credential, schema, nonce = subject; SAS) */
EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_verified_attestation_address(
    RustBuffer credential, RustBuffer schema, RustBuffer subject, RustBuffer sasProgramId,
    RustCallStatus *st) {
    char *b58[4] = {arg_string(credential, NULL), arg_string(schema, NULL),
                    arg_string(subject, NULL), arg_string(sasProgramId, NULL)};
    static const char *what[4] = {"credential", "schema", "subject", "sas program"};
    uint8_t keys[4][32], out[32];
    RustBuffer result = RB_NONE;
    int ok = 1;
    for (int i = 0; i < 4 && ok; i++) ok = named_address(st, what[i], b58[i], keys[i]);
    if (ok) {
        if (sas_attestation(keys[0], keys[1], keys[2], keys[3], out)) result = address_result(out);
        else fail(st, STATS_UNDERIVABLE, "s", NO_BUMP);
    }
    for (int i = 0; i < 4; i++) free(b58[i]);
    return result;
}

/* ---------------------------------------------------------------- account readers */

/* An account argument: its data (ByteArray), its owner and the program that must own it. */
typedef struct Account {
    uint8_t *data;
    size_t len;
    char *owner, *program;
} Account;

static Account account_args(RustBuffer data, RustBuffer owner, RustBuffer program) {
    Account a;
    a.data = arg_bytes(data, &a.len);
    a.owner = arg_string(owner, NULL);
    a.program = arg_string(program, NULL);
    return a;
}

static void account_free(Account *a) {
    free(a->data);
    free(a->owner);
    free(a->program);
}

/* The checks every product account gets: owner, kind byte, length. The tags (BadAddress 1,
 * WrongOwner 2, WrongDiscriminator 3, TooShort 4) are the same in CardException and
 * StatsException. kind < 0: no kind byte to check. */
static int account_ok(RustCallStatus *st, const Account *a, const char *program_what,
                      const char *what, int kind, size_t need) {
    uint8_t program[32], owner[32];
    if (!a->data) panic(st, "malformed ByteArray");
    else if (!named_address(st, program_what, a->program, program)) return 0;
    else if (!addr_decode(a->owner, owner) || memcmp(owner, program, 32))
        fail(st, 2, "ss", what, a->owner);
    else if (kind >= 0 && a->len >= 1 && a->data[0] != kind) fail(st, 3, "s", what);
    else if (a->len < need) fail(st, 4, "suu", what, (uint32_t)need, (uint32_t)a->len);
    else return 1;
    return 0;
}

static int is_zero(const uint8_t *p, size_t n) {
    while (n--)
        if (*p++) return 0;
    return 1;
}

static void wr_address(Writer *w, const uint8_t key[32]) {
    char *s = b58_encode(key, 32);
    wr_str(w, s);
    free(s);
}

enum { KIND_CARD = 1, KIND_KEY_LINK, KIND_REPUTATION, KIND_VERIFICATION_CONFIG,
       KIND_ECONOMICS_CONFIG };

/* readKeyLink: the identity the link names, or null for an all-zero identity */
EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_read_key_link(RustBuffer data, RustBuffer owner,
    RustBuffer vaultProgramId, RustCallStatus *st) {
    Account a = account_args(data, owner, vaultProgramId);
    RustBuffer out = RB_NONE;
    if (account_ok(st, &a, "vault program", "key link", KIND_KEY_LINK, 65)) {
        Writer w = {0};
        if (is_zero(a.data + 33, 32)) {
            wr_u8(&w, 0);
        } else {
            wr_u8(&w, 1);
            wr_address(&w, a.data + 33);
        }
        out = wr_finish(&w);
    }
    account_free(&a);
    return out;
}

/* readIdentityCardForKey: the card, if key is its authority or one of its extra authorities */
EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_read_identity_card_for_key(RustBuffer data,
    RustBuffer owner, RustBuffer vaultProgramId, RustBuffer identityAddress, RustBuffer key,
    RustCallStatus *st) {
    enum { CARD_KEY_NOT_AN_AUTHORITY = 6, CARD_UNKNOWN_TIER = 7, FIXED = 80 };
    Account a = account_args(data, owner, vaultProgramId);
    char *identity = arg_string(identityAddress, NULL), *key_b58 = arg_string(key, NULL);
    uint8_t id[32], k[32];
    RustBuffer out = RB_NONE;
    if (named_address(st, "identity", identity, id) && named_address(st, "key", key_b58, k) &&
        account_ok(st, &a, "vault program", "identity card", KIND_CARD, FIXED)) {
        const uint8_t *d = a.data;
        uint32_t extras = le32(d + 76);
        int authority = !memcmp(d + 2, k, 32);
        if ((a.len - FIXED) / 32 < extras) {
            fail(st, 4, "suu", "identity card", (uint32_t)(FIXED + 32 * (uint64_t)extras),
                 (uint32_t)a.len);
        } else {
            for (uint32_t i = 0; i < extras && !authority; i++)
                authority = !memcmp(d + FIXED + 32 * i, k, 32);
            if (!authority) {
                fail(st, CARD_KEY_NOT_AN_AUTHORITY, "ss", identity, key_b58);
            } else if (d[34] && d[75] != 0) {
                fail(st, CARD_UNKNOWN_TIER, "b", d[75]);
            } else {
                Writer w = {0};
                wr_address(&w, d + 2);
                wr_u32(&w, extras);
                for (uint32_t i = 0; i < extras; i++) wr_address(&w, d + FIXED + 32 * i);
                wr_u8(&w, d[1]);
                wr_u8(&w, d[34] != 0);
                if (d[34]) {
                    wr_address(&w, d + 35);
                    wr_u64(&w, le64(d + 67));
                    wr_u32(&w, 1); /* RotationTier.FAST */
                }
                out = wr_finish(&w);
            }
        }
    }
    account_free(&a);
    free(identity);
    free(key_b58);
    return out;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_read_reputation(RustBuffer data, RustBuffer owner,
    RustBuffer vaultProgramId, RustBuffer identity, RustCallStatus *st) {
    enum { STATS_WRONG_SUBJECT = 5, STATS_UNKNOWN_LAYOUT = 6 };
    Account a = account_args(data, owner, vaultProgramId);
    char *identity_b58 = arg_string(identity, NULL);
    uint8_t id[32];
    RustBuffer out = RB_NONE;
    if (named_address(st, "identity", identity_b58, id) &&
        account_ok(st, &a, "vault program", "reputation", KIND_REPUTATION, 2)) {
        if (a.data[1] != 1) {
            fail(st, STATS_UNKNOWN_LAYOUT, "b", a.data[1]);
        } else if (a.len < 46) {
            fail(st, 4, "suu", "reputation", 46u, (uint32_t)a.len);
        } else if (memcmp(a.data + 2, id, 32)) {
            char *found = b58_encode(a.data + 2, 32);
            fail(st, STATS_WRONG_SUBJECT, "sss", "reputation", found, identity_b58);
            free(found);
        } else {
            Writer w = {0};
            wr_u32(&w, le32(a.data + 34));
            wr_u64(&w, le64(a.data + 38));
            wr_u8(&w, a.data[1]);
            out = wr_finish(&w);
        }
    }
    account_free(&a);
    free(identity_b58);
    return out;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_read_verification_config(RustBuffer data,
    RustBuffer owner, RustBuffer vaultProgramId, RustCallStatus *st) {
    Account a = account_args(data, owner, vaultProgramId);
    RustBuffer out = RB_NONE;
    if (account_ok(st, &a, "vault program", "verification config", KIND_VERIFICATION_CONFIG,
                   121)) {
        Writer w = {0};
        for (int i = 0; i < 3; i++) wr_address(&w, a.data + 1 + 32 * i);
        for (int i = 0; i < 3; i++) wr_u64(&w, le64(a.data + 97 + 8 * i));
        out = wr_finish(&w);
    }
    account_free(&a);
    return out;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_read_withdrawal_terms(RustBuffer data,
    RustBuffer owner, RustBuffer vaultProgramId, RustCallStatus *st) {
    Account a = account_args(data, owner, vaultProgramId);
    RustBuffer out = RB_NONE;
    if (account_ok(st, &a, "vault program", "economics config", KIND_ECONOMICS_CONFIG, 17)) {
        Writer w = {0};
        wr_u64(&w, le64(a.data + 1));
        wr_u64(&w, le64(a.data + 9));
        out = wr_finish(&w);
    }
    account_free(&a);
    return out;
}

/* The verified pass: a SAS attestation (discriminator 2) whose data is verified_at i64 ||
 * unique_human u8. */
EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_read_verified_pass(RustBuffer data,
    RustBuffer owner, RustBuffer sasProgramId, RustBuffer credential, RustBuffer schema,
    RustBuffer subject, int64_t nowUnixSeconds, RustCallStatus *st) {
    enum { STATS_NOT_THIS_PASS = 7, HEAD = 101, TAIL = 72, PASS_DATA = 9 };
    Account a = account_args(data, owner, sasProgramId);
    char *b58[3] = {arg_string(credential, NULL), arg_string(schema, NULL),
                    arg_string(subject, NULL)};
    static const char *what[3] = {"credential", "schema", "subject"};
    uint8_t keys[3][32];
    RustBuffer out = RB_NONE;
    int ok = 1;
    for (int i = 0; i < 3 && ok; i++) ok = named_address(st, what[i], b58[i], keys[i]);
    if (ok && account_ok(st, &a, "sas program", "verified pass", 2, HEAD)) {
        const uint8_t *d = a.data;
        uint32_t n = le32(d + 97);
        const char *field = memcmp(d + 1, keys[2], 32)    ? "nonce"
                            : memcmp(d + 33, keys[0], 32) ? "credential"
                            : memcmp(d + 65, keys[1], 32) ? "schema"
                                                          : NULL;
        if (a.len - HEAD < (uint64_t)n + TAIL || n < PASS_DATA) {
            uint64_t need = HEAD + (uint64_t)(n < PASS_DATA ? PASS_DATA : n) + TAIL;
            fail(st, 4, "suu", "verified pass", (uint32_t)need, (uint32_t)a.len);
        } else if (field) {
            fail(st, STATS_NOT_THIS_PASS, "ss", field, b58[2]);
        } else {
            int64_t expiry = (int64_t)le64(d + HEAD + n + 32);
            int64_t verified_at = (int64_t)le64(d + HEAD);
            int unique = d[HEAD + 8] != 0;
            /* SAS: an expiry of 0 never expires */
            int64_t left = expiry == 0              ? INT64_MAX
                           : expiry > nowUnixSeconds ? expiry - nowUnixSeconds
                                                     : 0;
            Writer w = {0};
            wr_u64(&w, (uint64_t)expiry);
            wr_u64(&w, (uint64_t)verified_at);
            wr_u8(&w, unique);
            wr_u8(&w, unique && left > 0);
            wr_u64(&w, (uint64_t)left);
            out = wr_finish(&w);
        }
    }
    account_free(&a);
    for (int i = 0; i < 3; i++) free(b58[i]);
    return out;
}

/* ---------------------------------------------------------------- the BONN curve */

/* PortfolioException tags and CurveStage wire values */
enum { PORTFOLIO_TOO_SHORT = 1, PORTFOLIO_NOT_CURVE = 4, PORTFOLIO_NOT_TRADING = 6,
       PORTFOLIO_CURVE_EMPTY = 7 };
enum { STAGE_TRADING = 1, STAGE_GRADUATED = 2 };

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_parse_curve_state(RustBuffer data,
                                                               RustCallStatus *st) {
    size_t n;
    uint8_t *d = arg_bytes(data, &n);
    RustBuffer out = RB_NONE;
    if (!d) {
        panic(st, "malformed ByteArray");
    } else if (n >= 2 && (d[0] != 1 || d[1] > 1)) {
        fail(st, PORTFOLIO_NOT_CURVE, "");
    } else if (n < 76) {
        fail(st, PORTFOLIO_TOO_SHORT, "suu", "curve state", 76u, (uint32_t)n);
    } else {
        Writer w = {0};
        wr_address(&w, d + 2);
        for (int i = 0; i < 5; i++) wr_u64(&w, le64(d + 34 + 8 * i));
        wr_u16(&w, (uint16_t)(d[74] | d[75] << 8));
        wr_u32(&w, d[1] == 0 ? STAGE_TRADING : STAGE_GRADUATED);
        out = wr_finish(&w);
    }
    free(d);
    return out;
}

/* SOL per whole BONN (6 decimals) at the constant product's spot, before fees */
EXPORT double uniffi_raltevio_ffi_fn_func_curve_spot_price_sol(RustBuffer snapshot,
                                                              RustCallStatus *st) {
    Reader r = rd_open(snapshot);
    free(rd_str(&r));
    uint64_t virtual_sol = rd_u64(&r);
    rd_u64(&r); /* real SOL collected */
    uint64_t tokens = rd_u64(&r);
    rd_u64(&r); /* initial token reserve */
    rd_u64(&r); /* graduation threshold */
    rd_u16(&r); /* fee */
    uint32_t stage = rd_u32(&r);
    double price = 0;
    if (!rd_done(&r)) panic(st, "malformed CurveSnapshot");
    else if (stage != STAGE_TRADING) fail(st, PORTFOLIO_NOT_TRADING, "u", stage);
    else if (virtual_sol == 0 || tokens == 0) fail(st, PORTFOLIO_CURVE_EMPTY, "");
    else price = ((double)virtual_sol / 1e9) / ((double)tokens / 1e6);
    rd_close(&r);
    return price;
}

/* ---------------------------------------------------------------- WithdrawBonn */

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_withdraw_bonn_instruction(RustBuffer params,
                                                                       RustCallStatus *st) {
    static const char *what[6] = {"payer", "authority", "identity", "destination", "bonn mint",
                                  "vault program"};
    Reader r = rd_open(params);
    char *b58[6];
    for (int i = 0; i < 5; i++) b58[i] = rd_str(&r);
    uint64_t amount = rd_u64(&r);
    b58[5] = rd_str(&r);
    uint8_t keys[6][32];
    RustBuffer out = RB_NONE;
    Ix ix;
    int ok = rd_done(&r);
    if (!ok) panic(st, "malformed WithdrawBonnParams");
    for (int i = 0; i < 6 && ok; i++) ok = named_address(st, what[i], b58[i], keys[i]);
    if (ok && !withdraw_ix(&ix, keys[0], keys[1], keys[2], keys[3], keys[4], amount, keys[5])) {
        fail(st, SWAP_UNDERIVABLE, "s", NO_BUMP);
    } else if (ok) {
        Writer w = {0};
        wr_address(&w, ix.program);
        wr_u32(&w, (uint32_t)ix.n);
        for (size_t i = 0; i < ix.n; i++) {
            wr_address(&w, ix.accounts[i].key);
            wr_u8(&w, ix.accounts[i].signer);
            wr_u8(&w, ix.accounts[i].writable);
        }
        wr_bytes(&w, ix.data, ix.len);
        out = wr_finish(&w);
    }
    for (int i = 0; i < 6; i++) free(b58[i]);
    rd_close(&r);
    return out;
}
