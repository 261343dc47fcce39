/*
 * Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
 * Group Q and the address lookup table account: is a compiled swap message the swap that was
 * planned (SwapTerms)? Its lookups are resolved with the given tables, then every instruction
 * must be one the plan explains: the compute budget within the priority fee cap, the wSOL wrap
 * or the relayer's repayment, token account creation and closing for the key, the key's Balance
 * withdrawal, and exactly one Jupiter v6 shared-accounts route of the planned input, amounts
 * and slippage.
 */
#include "solana.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* SwapException tags */
enum { SWAP_BAD_ADDRESS = 1, SWAP_NOT_A_LOOKUP_TABLE, SWAP_EMPTY_LOOKUP_TABLE,
       SWAP_RAGGED_LOOKUP_TABLE, SWAP_NOT_THE_SWAP_PLANNED = 7 };
#define LOOKUP_TABLE_META 56     /* type, deactivation slot, last extended slot and index, authority */
#define MAX_COMPUTE_UNITS 1400000ULL
#define VAULT_WITHDRAW_BONN 4    /* the vault program's WithdrawBonn (stubs/FORMATS.md) */

static uint8_t LOOKUP_TABLE_PROGRAM[32], JUPITER_PROGRAM[32], SHARED_ACCOUNTS_ROUTE[8];

__attribute__((constructor)) static void swap_init(void) {
    static const uint8_t name[] = "global:shared_accounts_route"; /* Anchor's discriminator */
    uint8_t hash[32];
    const uint8_t *parts[] = {name};
    size_t lens[] = {sizeof name - 1};
    if (!addr_decode("AddressLookupTab1e1111111111111111111111111", LOOKUP_TABLE_PROGRAM) ||
        !addr_decode("JUP6LkbZbjS1jKKwapdHNy74zcZ3tLUZoi5QNyVTaV4", JUPITER_PROGRAM))
        abort();
    sha256_parts(hash, 1, parts, lens);
    memcpy(SHARED_ACCOUNTS_ROUTE, hash, 8);
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_parse_address_lookup_table(RustBuffer data,
                                                                        RustBuffer owner,
                                                                        RustCallStatus *st) {
    size_t n;
    uint8_t *d = arg_bytes(data, &n), program[32];
    char *owner_b58 = arg_string(owner, NULL);
    RustBuffer out = RB_NONE;
    if (!d) panic(st, "malformed ByteArray");
    else if (!addr_decode(owner_b58, program) || memcmp(program, LOOKUP_TABLE_PROGRAM, 32))
        fail(st, SWAP_NOT_A_LOOKUP_TABLE, "s", owner_b58);
    else if (n < LOOKUP_TABLE_META) fail(st, SWAP_EMPTY_LOOKUP_TABLE, "s", "no table header");
    else if ((n - LOOKUP_TABLE_META) % 32) fail(st, SWAP_RAGGED_LOOKUP_TABLE, "u", (uint32_t)n);
    else if (load_le(d, 4) != 1) fail(st, SWAP_EMPTY_LOOKUP_TABLE, "s", "not an initialised table");
    else if (n == LOOKUP_TABLE_META) fail(st, SWAP_EMPTY_LOOKUP_TABLE, "s", "it holds no address");
    else {
        Writer w = {0};
        wr_u32(&w, (uint32_t)((n - LOOKUP_TABLE_META) / 32));
        for (size_t at = LOOKUP_TABLE_META; at < n; at += 32) wr_address(&w, d + at);
        out = wr_finish(&w);
    }
    free(d);
    free(owner_b58);
    return out;
}

/* ---------------------------------------------------------------- the swap check */

typedef struct Terms {
    uint8_t authority[32], fee_payer[32], input_mint[32], vault[32];
    uint64_t in_amount, quoted_out, max_fee, repayment;
    uint16_t max_slippage;
} Terms;

typedef struct Table {
    uint8_t key[32];
    size_t n;
    uint8_t (*addresses)[32];
} Table;

static int address(RustCallStatus *st, Reader *r, const char *what, uint8_t out[32]) {
    char *s = rd_str(r);
    const char *problem = r->bad ? NULL : addr_parse(s, out);
    if (problem) fail(st, SWAP_BAD_ADDRESS, "ss", what, problem);
    free(s);
    return !problem;
}

/* Every account of the message by index: the static keys, then the looked-up ones. NULL or why
 * the lookups cannot be resolved. */
static const char *resolve(const SolTx *t, const Table *tables, size_t ntables,
                           uint8_t (*keys)[32]) {
    size_t at = t->m.lookups_at, count, writable = t->m.num_keys,
           readonly = t->m.num_keys + t->lookup_writable;
    memcpy(keys, t->m.keys, 32 * t->m.num_keys);
    for (size_t i = 0; i < t->m.num_lookups; i++) {
        const Table *table = NULL;
        for (size_t k = 0; k < ntables && !table; k++)
            if (!memcmp(tables[k].key, t->msg + at, 32)) table = &tables[k];
        if (!table) return "it takes accounts from a lookup table that was not given";
        at += 32;
        for (int part = 0; part < 2; part++) {
            size_t *next = part ? &readonly : &writable;
            shortvec_read(t->msg, t->len, &at, &count);
            for (size_t k = 0; k < count; k++, at++) {
                if (t->msg[at] >= table->n) return "a lookup index is past the end of its table";
                memcpy(keys[(*next)++], table->addresses[t->msg[at]], 32);
            }
        }
    }
    return NULL;
}

static int same(const uint8_t *a, const uint8_t *b) { return !memcmp(a, b, 32); }

/* NULL if every instruction is one the plan explains, or why not (into why) */
static const char *composition(const SolTx *t, uint8_t (*keys)[32], const Terms *x, char *why,
                               size_t cap) {
    uint8_t wsol_account[32];
    int routes = 0, repayments = 0, seen_limit = 0, seen_price = 0;
    uint64_t limit = MAX_COMPUTE_UNITS, price = 0;
    if (!ata_find(x->authority, WSOL_MINT, TOKEN_PROGRAM, wsol_account)) return "no wSOL account";
    if (!same(keys[0], x->fee_payer)) return "its fee payer is not the one planned";
    if (sol_signer_index(t, x->authority) < 0 ||
        t->m.num_required != (same(x->authority, x->fee_payer) ? 1 : 2))
        return "it asks for signatures other than the fee payer's and the key's";
    size_t at = t->m.instructions_at;
    for (size_t i = 0; i < t->m.num_instructions; i++) {
        SolIx ix;
        sol_ix_next(t, &at, &ix);
        const uint8_t *p = keys[ix.program], *d = ix.data;
#define IS(k, key) (k < ix.n && same(keys[ix.accounts[k]], key))
        if (same(p, COMPUTE_BUDGET_PROGRAM)) {
            int tag = ix.len ? d[0] : -1;
            if (tag == 2 && ix.len == 5 && !seen_limit++) limit = load_le(d + 1, 4);
            else if (tag == 3 && ix.len == 9 && !seen_price++) price = load_le(d + 1, 8);
            else if (!(tag == 1 || tag == 4) || ix.len != 5)
                return "its compute budget is malformed";
        } else if (same(p, SYSTEM_PROGRAM)) {
            /* Transfers from the key only: the relayer's repayment, or SOL into the key's wSOL
             * account when the swap starts from SOL */
            uint64_t lamports = ix.len == 12 ? load_le(d + 4, 8) : 0;
            if (ix.len != 12 || load_le(d, 4) != 2 || ix.n != 2 || !IS(0, x->authority))
                return "it holds a System instruction that is not a transfer from the key";
            if (IS(1, x->fee_payer) && x->repayment && lamports == x->repayment && !repayments++)
                continue;
            if (!IS(1, wsol_account) || !same(x->input_mint, WSOL_MINT) || lamports != x->in_amount)
                return "it moves SOL other than the planned repayment or wrap";
        } else if (same(p, JUPITER_PROGRAM)) {
            /* shared_accounts_route(id, route_plan, in_amount, quoted_out_amount, slippage_bps,
             * platform_fee_bps): the last four are the last 19 bytes */
            const uint8_t *tail = d + ix.len - 19;
            if (ix.len < 8 + 1 + 4 + 19 || memcmp(d, SHARED_ACCOUNTS_ROUTE, 8) || ix.n < 13)
                return "its Jupiter instruction is not a shared-accounts route";
            if (routes++) return "it holds more than one Jupiter route";
            if (!IS(2, x->authority)) return "its route spends another wallet's tokens";
            if (!IS(7, x->input_mint)) return "its route starts from another token";
            if (load_le(tail, 8) != x->in_amount) return "its route swaps another amount";
            if (load_le(tail + 8, 8) != x->quoted_out) return "its route quotes another output";
            if (load_le(tail + 16, 2) > x->max_slippage)
                return "its route allows more slippage than planned";
        } else if (same(p, x->vault)) {
            if (ix.len < 1 || d[0] != VAULT_WITHDRAW_BONN || !IS(1, x->authority))
                return "its vault instruction is not the key's Balance withdrawal";
        } else if (same(p, TOKEN_PROGRAM) || same(p, TOKEN_2022_PROGRAM)) {
            int sync_native = ix.len == 1 && d[0] == 17;
            int close_to_key = ix.len == 1 && d[0] == 9 && IS(1, x->authority) && IS(2, x->authority);
            if (!sync_native && !close_to_key)
                return "its token instruction is not a wSOL sync or a close back to the key";
        } else if (same(p, ATA_PROGRAM)) {
            int create = ix.len == 0 || (ix.len == 1 && d[0] <= 1);
            if (!create || ix.n < 6 || !(IS(0, x->authority) || IS(0, x->fee_payer)) ||
                !IS(2, x->authority))
                return "it opens a token account that is not the key's";
        } else {
            char *name = b58_encode(p, 32);
            snprintf(why, cap, "it calls a program the swap does not need: %s", name);
            free(name);
            return why;
        }
#undef IS
    }
    if (!routes) return "it holds no Jupiter route";
    if (x->repayment && !repayments) return "it does not repay the fee payer for the wSOL account";
    unsigned __int128 fee = ((unsigned __int128)(limit > MAX_COMPUTE_UNITS ? MAX_COMPUTE_UNITS : limit) *
                                 price + 999999) / 1000000;
    if (fee > x->max_fee) {
        snprintf(why, cap, "a priority fee of up to %llu lamports, above the %llu planned",
                 (unsigned long long)fee, (unsigned long long)x->max_fee);
        return why;
    }
    return NULL;
}

EXPORT void uniffi_raltevio_ffi_fn_func_check_swap_composition(RustBuffer message,
                                                              RustBuffer lookupTables,
                                                              RustBuffer terms,
                                                              RustCallStatus *st) {
    size_t n;
    uint8_t *m = arg_bytes(message, &n);
    Reader tr = rd_open(lookupTables), xr = rd_open(terms);
    int32_t ntables = rd_count(&tr);
    Table *tables = calloc(ntables > 0 ? (size_t)ntables : 1, sizeof *tables);
    if (!tables) abort();
    int ok = m != NULL;
    for (int32_t i = 0; ok && !tr.bad && i < ntables; i++) {
        ok = address(st, &tr, "lookup table", tables[i].key);
        int32_t count = rd_count(&tr);
        tables[i].addresses = calloc(count > 0 ? (size_t)count : 1, 32);
        if (!tables[i].addresses) abort();
        for (int32_t k = 0; ok && !tr.bad && k < count; k++)
            ok = address(st, &tr, "lookup table address", tables[i].addresses[tables[i].n++]);
    }
    /* SwapTerms: authority, feePayer, inputMint, inAmount, quotedOutAmount, maxSlippageBps,
     * maxPriorityFeeLamports, wsolRepaymentLamports, vaultProgramId */
    Terms x;
    ok = ok && address(st, &xr, "authority", x.authority) &&
         address(st, &xr, "feePayer", x.fee_payer) && address(st, &xr, "inputMint", x.input_mint);
    x.in_amount = rd_u64(&xr);
    x.quoted_out = rd_u64(&xr);
    x.max_slippage = rd_u16(&xr);
    x.max_fee = rd_u64(&xr);
    x.repayment = rd_u64(&xr);
    ok = ok && address(st, &xr, "vaultProgramId", x.vault);
    if (!st->code && (!m || !rd_done(&tr) || !rd_done(&xr))) {
        panic(st, "malformed argument");
    } else if (ok) {
        SolTx t;
        const char *reason;
        char why[160];
        uint8_t (*keys)[32] = malloc(256 * 32);
        if (!keys) abort();
        if (!sol_msg_open(m, n, &t, &reason)) {
        } else if (!(reason = resolve(&t, tables, (size_t)ntables, keys)))
            reason = composition(&t, keys, &x, why, sizeof why);
        if (reason) fail(st, SWAP_NOT_THE_SWAP_PLANNED, "s", reason);
        free(keys);
    }
    for (int32_t i = 0; i < ntables; i++) free(tables[i].addresses);
    free(tables);
    rd_close(&tr);
    rd_close(&xr);
    free(m);
}
