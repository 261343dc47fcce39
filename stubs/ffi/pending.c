/*
 * Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
 * The functions that later parts of the stand-in fill (transactions, Solana Pay, product
 * accounts). They exist so that JNA binds the whole library; until a part implements one, it
 * answers with an unexpected-error status "not yet in the stand-in". Whoever implements a
 * function removes it from here.
 */
#include "runtime.h"

static void pending(RustCallStatus *st) { panic(st, "not yet in the stand-in"); }

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_check_sponsored_cancel_rotation(
    RustBuffer transaction, RustBuffer identity, RustBuffer authority, RustBuffer feePayer,
    RustBuffer vaultProgramId, RustCallStatus *st) {
    rb_drop(transaction);
    rb_drop(identity);
    rb_drop(authority);
    rb_drop(feePayer);
    rb_drop(vaultProgramId);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_check_sponsored_move_to_balance(
    RustBuffer transaction, RustBuffer key, RustBuffer identity, int64_t amount,
    RustBuffer bonnMint, RustCallStatus *st) {
    rb_drop(transaction);
    rb_drop(key);
    rb_drop(identity);
    rb_drop(bonnMint);
    (void)amount;
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_check_sponsored_rotation(RustBuffer transaction,
    RustBuffer identity, RustBuffer newAuthority, RustBuffer vaultProgramId, RustCallStatus *st) {
    rb_drop(transaction);
    rb_drop(identity);
    rb_drop(newAuthority);
    rb_drop(vaultProgramId);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_check_sponsored_verified_pass(RustBuffer transaction,
    RustBuffer authority, RustBuffer vaultProgramId, RustBuffer bonnMint, RustCallStatus *st) {
    rb_drop(transaction);
    rb_drop(authority);
    rb_drop(vaultProgramId);
    rb_drop(bonnMint);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_check_sponsored_withdraw(RustBuffer transaction,
    RustBuffer authority, RustBuffer identity, RustBuffer destination, int64_t amount,
    RustBuffer vaultProgramId, RustBuffer bonnMint, RustCallStatus *st) {
    rb_drop(transaction);
    rb_drop(authority);
    rb_drop(identity);
    rb_drop(destination);
    rb_drop(vaultProgramId);
    rb_drop(bonnMint);
    (void)amount;
    pending(st);
    return RB_NONE;
}

EXPORT double uniffi_raltevio_ffi_fn_func_curve_spot_price_sol(RustBuffer snapshot,
    RustCallStatus *st) {
    rb_drop(snapshot);
    pending(st);
    return 0;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_community_vault_address(
    RustBuffer vaultProgramId, RustCallStatus *st) {
    rb_drop(vaultProgramId);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_economics_config_address(
    RustBuffer vaultProgramId, RustCallStatus *st) {
    rb_drop(vaultProgramId);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_key_link_address(RustBuffer key,
    RustBuffer vaultProgramId, RustCallStatus *st) {
    rb_drop(key);
    rb_drop(vaultProgramId);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_purse_address(RustBuffer identity,
    RustBuffer bonnMint, RustCallStatus *st) {
    rb_drop(identity);
    rb_drop(bonnMint);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_reputation_address(RustBuffer identity,
    RustBuffer vaultProgramId, RustCallStatus *st) {
    rb_drop(identity);
    rb_drop(vaultProgramId);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_sas_credential_address(
    RustBuffer communityVault, RustBuffer sasProgramId, RustCallStatus *st) {
    rb_drop(communityVault);
    rb_drop(sasProgramId);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_verification_config_address(
    RustBuffer vaultProgramId, RustCallStatus *st) {
    rb_drop(vaultProgramId);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_derive_verified_attestation_address(
    RustBuffer credential, RustBuffer schema, RustBuffer subject, RustBuffer sasProgramId,
    RustCallStatus *st) {
    rb_drop(credential);
    rb_drop(schema);
    rb_drop(subject);
    rb_drop(sasProgramId);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_parse_curve_state(RustBuffer data,
    RustCallStatus *st) {
    rb_drop(data);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_read_identity_card_for_key(RustBuffer data,
    RustBuffer owner, RustBuffer vaultProgramId, RustBuffer identityAddress, RustBuffer key,
    RustCallStatus *st) {
    rb_drop(data);
    rb_drop(owner);
    rb_drop(vaultProgramId);
    rb_drop(identityAddress);
    rb_drop(key);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_read_key_link(RustBuffer data, RustBuffer owner,
    RustBuffer vaultProgramId, RustCallStatus *st) {
    rb_drop(data);
    rb_drop(owner);
    rb_drop(vaultProgramId);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_read_reputation(RustBuffer data, RustBuffer owner,
    RustBuffer vaultProgramId, RustBuffer identity, RustCallStatus *st) {
    rb_drop(data);
    rb_drop(owner);
    rb_drop(vaultProgramId);
    rb_drop(identity);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_read_verification_config(RustBuffer data,
    RustBuffer owner, RustBuffer vaultProgramId, RustCallStatus *st) {
    rb_drop(data);
    rb_drop(owner);
    rb_drop(vaultProgramId);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_read_verified_pass(RustBuffer data, RustBuffer owner,
    RustBuffer sasProgramId, RustBuffer credential, RustBuffer schema, RustBuffer subject,
    int64_t nowUnixSeconds, RustCallStatus *st) {
    rb_drop(data);
    rb_drop(owner);
    rb_drop(sasProgramId);
    rb_drop(credential);
    rb_drop(schema);
    rb_drop(subject);
    (void)nowUnixSeconds;
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_read_withdrawal_terms(RustBuffer data,
    RustBuffer owner, RustBuffer vaultProgramId, RustCallStatus *st) {
    rb_drop(data);
    rb_drop(owner);
    rb_drop(vaultProgramId);
    pending(st);
    return RB_NONE;
}

EXPORT RustBuffer uniffi_raltevio_ffi_fn_func_withdraw_bonn_instruction(RustBuffer params,
    RustCallStatus *st) {
    rb_drop(params);
    pending(st);
    return RB_NONE;
}
