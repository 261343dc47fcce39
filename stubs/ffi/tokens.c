/*
 * Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
 * Groups H and I: the SPL Token / Token-2022 mint and account layouts, and valuing a portfolio
 * from its holdings and USD prices.
 */
#include "solana.h"

#include <math.h>
#include <stdlib.h>
#include <string.h>

/* PortfolioException tags */
enum { PF_TOO_SHORT = 1, PF_WRONG_ACCOUNT_TYPE, PF_UNINITIALISED, PF_DECIMALS_MISMATCH = 8,
       PF_AMOUNT_OVERFLOW = 10, PF_UNUSABLE_PRICE };

#define MINT_BYTES 82
#define ACCOUNT_BYTES 165
/* Token-2022 pads a mint to an account's length; the byte after says which of the two it is */
enum { ACCOUNT_TYPE_MINT = 1, ACCOUNT_TYPE_ACCOUNT = 2 };

/* The fixed layout is there, and extended data names the right account type. */
static int layout(RustCallStatus *st, const uint8_t *d, size_t n, const char *what, size_t base,
                  int type) {
    if (n < base) fail(st, PF_TOO_SHORT, "suu", what, (uint32_t)base, (uint32_t)n);
    else if (n > base && (n <= ACCOUNT_BYTES || d[ACCOUNT_BYTES] != type))
        fail(st, PF_WRONG_ACCOUNT_TYPE, "s", what);
    else return 1;
    return 0;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_parse_mint(RustBuffer data, RustCallStatus *st) {
    size_t n;
    uint8_t *d = arg_bytes(data, &n);
    RustBuffer out = RB_NONE;
    if (!d) {
        panic(st, "malformed ByteArray");
    } else if (layout(st, d, n, "mint", MINT_BYTES, ACCOUNT_TYPE_MINT)) {
        if (!d[45]) {
            fail(st, PF_UNINITIALISED, "s", "mint");
        } else {
            Writer w = {0};
            wr_u8(&w, d[44]);            /* MintInfo: decimals, supply */
            wr_u64(&w, load_le(d + 36, 8));
            out = wr_finish(&w);
        }
    }
    free(d);
    return out;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_parse_token_account(RustBuffer data,
                                                                 RustCallStatus *st) {
    size_t n;
    uint8_t *d = arg_bytes(data, &n);
    RustBuffer out = RB_NONE;
    if (!d) {
        panic(st, "malformed ByteArray");
    } else if (layout(st, d, n, "token account", ACCOUNT_BYTES, ACCOUNT_TYPE_ACCOUNT)) {
        if (!d[108]) { /* state: 0 uninitialised, 1 initialised, 2 frozen */
            fail(st, PF_UNINITIALISED, "s", "token account");
        } else {
            Writer w = {0};
            wr_address(&w, d);           /* TokenAccountInfo: mint, owner, amount */
            wr_address(&w, d + 32);
            wr_u64(&w, load_le(d + 64, 8));
            out = wr_finish(&w);
        }
    }
    free(d);
    return out;
}

/* ---------------------------------------------------------------- valuation */

typedef struct Valued {
    char *asset;
    uint64_t amount;
    uint8_t decimals, rank;
    size_t order; /* as given */
    int priced;
    double price, ui, value;
} Valued;

/* By rank, then the most valuable first, priced before unpriced, then as given. */
static int by_rank(const void *pa, const void *pb) {
    const Valued *a = pa, *b = pb;
    if (a->rank != b->rank) return a->rank < b->rank ? -1 : 1;
    if (a->priced != b->priced) return a->priced ? -1 : 1;
    if (a->priced && a->value != b->value) return a->value > b->value ? -1 : 1;
    return a->order < b->order ? -1 : 1;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_value_portfolio(RustBuffer holdings,
                                                             RustBuffer prices,
                                                             RustCallStatus *st) {
    Reader h = rd_open(holdings), p = rd_open(prices);
    int32_t count = rd_count(&h);
    Valued *v = calloc(count > 0 ? (size_t)count : 1, sizeof *v);
    if (!v) abort();
    size_t n = 0;
    int ok = 1;
    /* Holding: asset, amount, decimals, rank; the same asset twice is one holding */
    for (int32_t i = 0; ok && !h.bad && i < count; i++) {
        char *asset = rd_str(&h);
        uint64_t amount = rd_u64(&h);
        uint8_t decimals = rd_u8(&h), rank = rd_u8(&h);
        size_t k = 0;
        while (k < n && strcmp(v[k].asset, asset)) k++;
        if (k == n) {
            v[n] = (Valued){asset, amount, decimals, rank, n, 0, 0, 0, 0};
            n++;
            continue;
        }
        if (v[k].decimals != decimals)
            fail(st, PF_DECIMALS_MISMATCH, "sbb", asset, v[k].decimals, decimals), ok = 0;
        else if (v[k].amount + amount < amount)
            fail(st, PF_AMOUNT_OVERFLOW, "s", asset), ok = 0;
        else v[k].amount += amount;
        free(asset);
    }
    /* AssetPrice: asset, unitPrice (USD per whole unit) */
    int32_t nprices = ok ? rd_count(&p) : 0;
    for (int32_t i = 0; ok && !p.bad && i < nprices; i++) {
        char *asset = rd_str(&p);
        double price = rd_f64(&p);
        if (!isfinite(price) || price < 0) {
            fail(st, PF_UNUSABLE_PRICE, "sf", asset, price);
            ok = 0;
        }
        for (size_t k = 0; ok && k < n; k++)
            if (!strcmp(v[k].asset, asset) && !v[k].priced) v[k].priced = 1, v[k].price = price;
        free(asset);
    }
    RustBuffer out = RB_NONE;
    if (ok && (!rd_done(&h) || !rd_done(&p))) {
        panic(st, "malformed holdings or prices");
    } else if (ok) {
        double total = 0;
        uint32_t priced = 0;
        for (size_t k = 0; k < n; k++) {
            v[k].ui = (double)v[k].amount / pow(10, v[k].decimals);
            v[k].value = v[k].ui * v[k].price;
            if (v[k].priced) total += v[k].value, priced++;
        }
        qsort(v, n, sizeof *v, by_rank);
        Writer w = {0};
        wr_u32(&w, (uint32_t)n);
        for (size_t k = 0; k < n; k++) { /* ValuedHolding */
            wr_str(&w, v[k].asset);
            wr_u64(&w, v[k].amount);
            wr_u8(&w, v[k].decimals);
            wr_f64(&w, v[k].ui);
            wr_u8(&w, (uint8_t)v[k].priced);
            if (v[k].priced) wr_f64(&w, v[k].price);
            wr_u8(&w, (uint8_t)v[k].priced);
            if (v[k].priced) wr_f64(&w, v[k].value);
        }
        wr_f64(&w, total);
        wr_u32(&w, priced);
        wr_u32(&w, (uint32_t)n - priced);
        out = wr_finish(&w);
    }
    for (size_t k = 0; k < n; k++) free(v[k].asset);
    free(v);
    rd_close(&h);
    rd_close(&p);
    return out;
}
