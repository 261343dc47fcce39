/*
 * Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
 * Group B: addresses. Base58 addresses with their on-curve kind, Solana program-derived addresses
 * (Solana's own on-curve test), associated token accounts and the Metaplex metadata address.
 */
#include "runtime.h"

#include <stdlib.h>
#include <string.h>

/* AddressException tags, in the declaration order of AddressException.kt */
enum { ADDRESS_INVALID_CHARACTER = 1, ADDRESS_WRONG_LENGTH = 2, ADDRESS_EMPTY = 3 };
enum { KIND_ON_CURVE = 1, KIND_OFF_CURVE = 2 };

static RustBuffer address_info(const uint8_t key[32]) {
    Writer w = {0};
    char *address = b58_encode(key, 32);
    wr_str(&w, address);
    wr_u32(&w, ed25519_on_curve(key) ? KIND_ON_CURVE : KIND_OFF_CURVE);
    free(address);
    return wr_finish(&w);
}

static int blank(char c) { return c == ' ' || c == '\t' || c == '\n' || c == '\r'; }

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_inspect_address(RustBuffer input,
                                                              RustCallStatus *st) {
    size_t n, len, bad;
    char *s = arg_string(input, &n);
    uint8_t key[32];
    RustBuffer out = RB_NONE;
    /* Surrounding whitespace, as a pasted address brings, is not part of the address. */
    size_t from = 0, to = n;
    while (from < to && blank(s[from])) from++;
    while (to > from && blank(s[to - 1])) to--;
    if (from == to) {
        fail(st, ADDRESS_EMPTY, "");
    } else if (!b58_decode(s + from, to - from, key, sizeof key, &len, &bad)) {
        /* the offending character, whole, and its 0-based index in characters of the input */
        size_t at = from + bad, end = at + 1, index = 0;
        while (end < to && (s[end] & 0xc0) == 0x80) end++;
        for (size_t i = 0; i < at; i++) index += (s[i] & 0xc0) != 0x80;
        char character[8] = {0};
        memcpy(character, s + at, end - at < 7 ? end - at : 7);
        fail(st, ADDRESS_INVALID_CHARACTER, "su", character, (uint32_t)index);
    } else if (len != 32) {
        fail(st, ADDRESS_WRONG_LENGTH, "u", (uint32_t)len);
    } else {
        out = address_info(key);
    }
    free(s);
    return out;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_address_from_public_key(RustBuffer publicKey,
                                                                      RustCallStatus *st) {
    size_t n;
    uint8_t *key = arg_bytes(publicKey, &n);
    RustBuffer out = RB_NONE;
    if (!key) panic(st, "malformed ByteArray");
    else if (n != 32) fail(st, ADDRESS_WRONG_LENGTH, "u", (uint32_t)n);
    else out = address_info(key);
    free(key);
    return out;
}

/* DerivationException tags */
enum { DERIVE_BAD_PROGRAM_ID = 1, DERIVE_TOO_MANY_SEEDS, DERIVE_SEED_TOO_LONG, DERIVE_NO_BUMP };

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_program_address(RustBuffer seeds,
                                                                    RustBuffer programId,
                                                                    RustCallStatus *st) {
    char *program_b58 = arg_string(programId, NULL);
    Reader r = rd_open(seeds);
    uint8_t program[32], address[32];
    const uint8_t *parts[16];
    size_t lens[16];
    RustBuffer out = RB_NONE;
    const char *problem = addr_parse(program_b58, program);
    int32_t count = (int32_t)rd_u32(&r);
    if (problem) {
        fail(st, DERIVE_BAD_PROGRAM_ID, "s", problem);
    } else if (r.bad || count < 0) {
        panic(st, "malformed seed list");
    } else if (count > 15) { /* Solana allows 16 seeds, the bump among them */
        fail(st, DERIVE_TOO_MANY_SEEDS, "u", (uint32_t)count);
    } else {
        int ok = 1;
        for (int32_t i = 0; i < count && ok; i++) {
            parts[i] = rd_bytes(&r, &lens[i]);
            if (lens[i] > 32) {
                fail(st, DERIVE_SEED_TOO_LONG, "uu", (uint32_t)i, (uint32_t)lens[i]);
                ok = 0;
            }
        }
        if (ok && !rd_done(&r)) panic(st, "malformed seed list");
        else if (ok && !pda_find(parts, lens, (size_t)count, program, address, NULL))
            fail(st, DERIVE_NO_BUMP, "");
        else if (ok) {
            char *s = b58_encode(address, 32);
            out = rb_string(s);
            free(s);
        }
    }
    rd_close(&r);
    free(program_b58);
    return out;
}

/* Shared by the three ATA-style derivations: decodes the named addresses or raises
 * BadAddress(what, reason) with the caller's tag 1. */
static int decode_named(RustCallStatus *st, const char *what, const char *b58, uint8_t out[32]) {
    const char *problem = addr_parse(b58, out);
    if (problem) fail(st, 1, "ss", what, problem);
    return !problem;
}

static RustBuffer address_string(const uint8_t address[32]) {
    char *s = b58_encode(address, 32);
    RustBuffer out = rb_string(s);
    free(s);
    return out;
}

/* SwapException: 1 BadAddress(what, reason), 6 Underivable(reason) */
EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_associated_token_address(RustBuffer owner,
                                                                             RustBuffer mint,
                                                                             RustCallStatus *st) {
    char *owner_b58 = arg_string(owner, NULL), *mint_b58 = arg_string(mint, NULL);
    uint8_t o[32], m[32], ata[32];
    RustBuffer out = RB_NONE;
    if (decode_named(st, "owner", owner_b58, o) && decode_named(st, "mint", mint_b58, m)) {
        if (ata_find(o, m, TOKEN_PROGRAM, ata)) out = address_string(ata);
        else fail(st, 6, "s", "no bump gives an address off the curve");
    }
    free(owner_b58);
    free(mint_b58);
    return out;
}

/* TransferException: 1 BadAddress(what, reason), 2 NotATokenProgram(program), 5 Underivable */
EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_token_account_address(RustBuffer owner,
                                                                          RustBuffer mint,
                                                                          RustBuffer tokenProgramId,
                                                                          RustCallStatus *st) {
    char *owner_b58 = arg_string(owner, NULL), *mint_b58 = arg_string(mint, NULL);
    char *program_b58 = arg_string(tokenProgramId, NULL);
    uint8_t o[32], m[32], program[32], ata[32];
    RustBuffer out = RB_NONE;
    if (decode_named(st, "owner", owner_b58, o) && decode_named(st, "mint", mint_b58, m)) {
        if (!addr_decode(program_b58, program) ||
            (memcmp(program, TOKEN_PROGRAM, 32) && memcmp(program, TOKEN_2022_PROGRAM, 32)))
            fail(st, 2, "s", program_b58);
        else if (ata_find(o, m, program, ata)) out = address_string(ata);
        else fail(st, 5, "s", "no bump gives an address off the curve");
    }
    free(owner_b58);
    free(mint_b58);
    free(program_b58);
    return out;
}

/* NftException: 1 BadAddress(what, reason) */
EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_metadata_address(RustBuffer mint,
                                                                     RustCallStatus *st) {
    static const uint8_t prefix[] = "metadata";
    char *mint_b58 = arg_string(mint, NULL);
    uint8_t m[32], address[32];
    RustBuffer out = RB_NONE;
    if (decode_named(st, "mint", mint_b58, m)) {
        const uint8_t *seeds[3] = {prefix, METADATA_PROGRAM, m};
        size_t lens[3] = {sizeof prefix - 1, 32, 32};
        if (pda_find(seeds, lens, 3, METADATA_PROGRAM, address, NULL))
            out = address_string(address);
        else
            fail(st, 1, "ss", "mint", "no bump gives an address off the curve");
    }
    free(mint_b58);
    return out;
}
