/*
 * Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
 * The functions that later parts of the stand-in fill (transactions, Solana Pay, product
 * accounts). They exist so that JNA binds the whole library; until a part implements one, it
 * answers with an unexpected-error status "not yet in the stand-in". Whoever implements a
 * function removes it from here.
 */
#include "runtime.h"

static void pending(RustCallStatus *st) { panic(st, "not yet in the stand-in"); }

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_assemble_transaction(RustBuffer message,
    RustBuffer signatures, RustCallStatus *st) {
    rb_drop(message);
    rb_drop(signatures);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_build_transaction_message(RustBuffer transaction,
    RustCallStatus *st) {
    rb_drop(transaction);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_check_page_message(RustBuffer message,
    RustCallStatus *st) {
    rb_drop(message);
    pending(st);
    return RB_NONE;
}

EXPORT void uniffi_raltevio_ffi_fn_func_check_swap_composition(RustBuffer message,
    RustBuffer lookupTables, RustBuffer terms, RustCallStatus *st) {
    rb_drop(message);
    rb_drop(lookupTables);
    rb_drop(terms);
    pending(st);
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_complete_page_transaction(RustBuffer transaction,
    RustBuffer reviewedMessage, RustBuffer signature, RustCallStatus *st) {
    rb_drop(transaction);
    rb_drop(reviewedMessage);
    rb_drop(signature);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_complete_transaction_request(RustBuffer transaction,
    RustBuffer reviewedMessage, RustBuffer signature, RustCallStatus *st) {
    rb_drop(transaction);
    rb_drop(reviewedMessage);
    rb_drop(signature);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_compose_page_sign_in(RustBuffer input,
    RustBuffer pageHost, RustBuffer account, RustBuffer chain, RustCallStatus *st) {
    rb_drop(input);
    rb_drop(pageHost);
    rb_drop(account);
    rb_drop(chain);
    pending(st);
    return RB_NONE;
}

EXPORT int8_t uniffi_raltevio_ffi_fn_func_core_asset_in_collection(RustBuffer asset,
    RustBuffer owner, RustBuffer collection, RustBuffer collectionAccount, RustCallStatus *st) {
    rb_drop(asset);
    rb_drop(owner);
    rb_drop(collection);
    rb_drop(collectionAccount);
    pending(st);
    return 0;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_create_token_account_instruction(RustBuffer payer,
    RustBuffer owner, RustBuffer mint, RustBuffer tokenProgramId, RustCallStatus *st) {
    rb_drop(payer);
    rb_drop(owner);
    rb_drop(mint);
    rb_drop(tokenProgramId);
    pending(st);
    return RB_NONE;
}

EXPORT int64_t uniffi_raltevio_ffi_fn_func_key_priority_fee_cap_lamports(RustCallStatus *st) {
    pending(st);
    return 0;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_measure_transaction(RustBuffer message,
    RustCallStatus *st) {
    rb_drop(message);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_memo_instruction(RustBuffer memo, RustBuffer signer,
    RustCallStatus *st) {
    rb_drop(memo);
    rb_drop(signer);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_message_signers(RustBuffer message,
    RustCallStatus *st) {
    rb_drop(message);
    pending(st);
    return RB_NONE;
}

EXPORT int8_t uniffi_raltevio_ffi_fn_func_page_message_is_transaction(RustBuffer message,
    RustCallStatus *st) {
    rb_drop(message);
    pending(st);
    return 0;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_parse_address_lookup_table(RustBuffer data,
    RustBuffer owner, RustCallStatus *st) {
    rb_drop(data);
    rb_drop(owner);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_parse_mint(RustBuffer data, RustCallStatus *st) {
    rb_drop(data);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_parse_solana_pay_uri(RustBuffer uri,
    RustCallStatus *st) {
    rb_drop(uri);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_parse_token_account(RustBuffer data,
    RustCallStatus *st) {
    rb_drop(data);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_review_page_transaction(RustBuffer transaction,
    RustBuffer account, RustBuffer vaultProgramId, RustCallStatus *st) {
    rb_drop(transaction);
    rb_drop(account);
    rb_drop(vaultProgramId);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_review_transaction_request(RustBuffer transaction,
    RustBuffer account, RustBuffer freshBlockhash, RustBuffer vaultProgramId, RustCallStatus *st) {
    rb_drop(transaction);
    rb_drop(account);
    rb_drop(freshBlockhash);
    rb_drop(vaultProgramId);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_sign_transaction(RustBuffer transaction,
    RustBuffer signers, RustCallStatus *st) {
    rb_drop(transaction);
    rb_drop(signers);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_system_transfer_instruction(RustBuffer from,
    RustBuffer to, int64_t lamports, RustCallStatus *st) {
    rb_drop(from);
    rb_drop(to);
    (void)lamports;
    pending(st);
    return RB_NONE;
}

EXPORT int32_t uniffi_raltevio_ffi_fn_func_token_account_rent_bytes(RustBuffer tokenProgramId,
    RustCallStatus *st) {
    rb_drop(tokenProgramId);
    pending(st);
    return 0;
}

EXPORT int8_t uniffi_raltevio_ffi_fn_func_token_metadata_in_collection(RustBuffer item,
    RustBuffer mint, RustBuffer collection, RustBuffer collectionMetadata, RustCallStatus *st) {
    rb_drop(item);
    rb_drop(mint);
    rb_drop(collection);
    rb_drop(collectionMetadata);
    pending(st);
    return 0;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_token_transfer_instruction(RustBuffer params,
    RustCallStatus *st) {
    rb_drop(params);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_value_portfolio(RustBuffer holdings,
    RustBuffer prices, RustCallStatus *st) {
    rb_drop(holdings);
    rb_drop(prices);
    pending(st);
    return RB_NONE;
}

