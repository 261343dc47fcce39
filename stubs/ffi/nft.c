/*
 * Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
 * Group L: is an NFT in the collection it claims? Metaplex Token Metadata (a verified collection
 * on the item's metadata) and Metaplex Core (an asset whose update authority is the collection),
 * read from their standard Borsh layouts.
 */
#include "runtime.h"

#include <stdlib.h>
#include <string.h>

/* NftException: 1 BadAddress(what, reason), 2 Unreadable(reason) */
enum { NFT_BAD_ADDRESS = 1, NFT_UNREADABLE };
enum { METADATA_V1 = 4 };                            /* Token Metadata's Key */
enum { CORE_ASSET_V1 = 1, CORE_COLLECTION_V1 = 5 };  /* Core's Key */
enum { CORE_UPDATE_AUTHORITY_COLLECTION = 2 };

static uint8_t CORE_PROGRAM[32];

__attribute__((constructor)) static void nft_init(void) {
    if (!addr_decode("CoREENxT6tW1HoK8ypY1SxRMZTcVPm7R94rH4PZNhX7d", CORE_PROGRAM)) abort();
}

/* FetchedAccount (data, owner), optional when opt; *present 0 for a null one */
typedef struct Fetched {
    Reader r;
    const uint8_t *data;
    size_t n;
    uint8_t owner[32];
    int present, owner_ok;
} Fetched;

static int fetched_open(Fetched *f, RustBuffer buf, int opt) {
    f->r = rd_open(buf);
    f->present = !opt || rd_u8(&f->r);
    f->data = NULL, f->n = 0, f->owner_ok = 0;
    if (f->present) {
        f->data = rd_bytes(&f->r, &f->n);
        char *owner = rd_str(&f->r);
        f->owner_ok = addr_decode(owner, f->owner);
        free(owner);
    }
    return rd_done(&f->r);
}

/* The two address arguments (both freed), or BadAddress(what, reason) */
static int arguments(RustCallStatus *st, int ok, const char *what, RustBuffer first,
                     RustBuffer collection, uint8_t a[32], uint8_t c[32]) {
    char *s[2] = {arg_string(first, NULL), arg_string(collection, NULL)};
    const char *names[2] = {what, "collection"}, *problem = NULL;
    uint8_t *out[2] = {a, c};
    for (int i = 0; ok && i < 2; i++) {
        problem = addr_parse(s[i], out[i]);
        if (problem) fail(st, NFT_BAD_ADDRESS, "ss", names[i], problem);
        ok = !problem;
    }
    free(s[0]);
    free(s[1]);
    return ok;
}

/* ---------------------------------------------------------------- Token Metadata */

typedef struct Metadata {
    const uint8_t *mint;
    int has_collection, verified;
    const uint8_t *collection;
} Metadata;

/* Borsh: a String or Vec is a u32 LE count; 0 if it runs past the end */
static int skip(const uint8_t *d, size_t n, size_t *at, size_t item) {
    if (n - *at < 4) return 0;
    uint32_t count = (uint32_t)d[*at] | (uint32_t)d[*at + 1] << 8 | (uint32_t)d[*at + 2] << 16 |
                     (uint32_t)d[*at + 3] << 24;
    *at += 4;
    if ((n - *at) / item < count) return 0;
    *at += (size_t)count * item;
    return 1;
}

/* key, update authority, mint, name, symbol, uri, seller fee, creators, primary sale, mutable,
 * edition nonce, token standard, collection. Accounts written before the later fields existed end
 * early, and then have no collection. NULL, or why it is unreadable. */
static const char *metadata_parse(const Fetched *f, Metadata *md) {
    const uint8_t *d = f->data;
    size_t n = f->n, at = 65;
    memset(md, 0, sizeof *md);
    if (!f->owner_ok || memcmp(f->owner, METADATA_PROGRAM, 32))
        return "the account is not Token Metadata's";
    if (n < 65 || d[0] != METADATA_V1) return "the account is not a metadata account";
    md->mint = d + 33;
    if (!skip(d, n, &at, 1) || !skip(d, n, &at, 1) || !skip(d, n, &at, 1) || n - at < 3)
        return "the metadata is cut short";
    at += 2;
    if (d[at++] && !skip(d, n, &at, 34)) return "the creators are cut short";
    at += 2; /* primary sale happened, is mutable */
    for (int option = 0; option < 2; option++) { /* edition nonce, token standard */
        if (at >= n) return NULL;
        if (d[at++]) at++;
    }
    if (at >= n || !d[at]) return NULL;
    if (n - at < 34) return "the collection is cut short";
    md->has_collection = 1;
    md->verified = d[at + 1] != 0;
    md->collection = d + at + 2;
    return NULL;
}

EXPORT int8_t uniffi_raltevio_ffi_fn_func_token_metadata_in_collection(
    RustBuffer item, RustBuffer mint, RustBuffer collection, RustBuffer collectionMetadata,
    RustCallStatus *st) {
    Fetched it, coll;
    uint8_t m[32], c[32];
    int ok = fetched_open(&it, item, 0) & fetched_open(&coll, collectionMetadata, 1);
    if (!ok) panic(st, "malformed FetchedAccount");
    ok = arguments(st, ok, "mint", mint, collection, m, c);
    int8_t in = 0;
    if (ok) {
        Metadata md, cmd;
        const char *why = metadata_parse(&it, &md);
        if (!why && coll.present) why = metadata_parse(&coll, &cmd);
        if (why) fail(st, NFT_UNREADABLE, "s", why);
        /* the collection's own metadata, when there is one, must be the collection mint's */
        else in = !memcmp(md.mint, m, 32) && md.has_collection && md.verified &&
                  !memcmp(md.collection, c, 32) && (!coll.present || !memcmp(cmd.mint, c, 32));
    }
    rd_close(&it.r);
    rd_close(&coll.r);
    return in;
}

/* ---------------------------------------------------------------- Core */

EXPORT int8_t uniffi_raltevio_ffi_fn_func_core_asset_in_collection(RustBuffer asset,
                                                                  RustBuffer owner,
                                                                  RustBuffer collection,
                                                                  RustBuffer collectionAccount,
                                                                  RustCallStatus *st) {
    Fetched a, coll;
    uint8_t o[32], c[32];
    int ok = fetched_open(&a, asset, 0) & fetched_open(&coll, collectionAccount, 1);
    if (!ok) panic(st, "malformed FetchedAccount");
    ok = arguments(st, ok, "owner", owner, collection, o, c);
    int8_t in = 0;
    if (ok) {
        /* AssetV1: key, owner, update authority (tag + key for Address and Collection), ... */
        const uint8_t *d = a.data;
        if (!a.owner_ok || memcmp(a.owner, CORE_PROGRAM, 32))
            fail(st, NFT_UNREADABLE, "s", "the account is not Core's");
        else if (a.n < 34 || d[0] != CORE_ASSET_V1)
            fail(st, NFT_UNREADABLE, "s", "the account is not a Core asset");
        else if (d[33] == CORE_UPDATE_AUTHORITY_COLLECTION && a.n < 66)
            fail(st, NFT_UNREADABLE, "s", "the asset is cut short");
        else
            in = !memcmp(d + 1, o, 32) && d[33] == CORE_UPDATE_AUTHORITY_COLLECTION &&
                 !memcmp(d + 34, c, 32) &&
                 (!coll.present || (coll.owner_ok && !memcmp(coll.owner, CORE_PROGRAM, 32) &&
                                    coll.n > 0 && coll.data[0] == CORE_COLLECTION_V1));
    }
    rd_close(&a.r);
    rd_close(&coll.r);
    return in;
}
