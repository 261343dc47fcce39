/*
 * Loads the raltevio_ffi native library through JNA direct mapping, then checks it before any
 * other code can use this object. The init block binds every external function below to the
 * library symbol of the same name. It then passes the object to uniffiCheckContractApiVersion and
 * after that to uniffiCheckApiChecksums. Every declared function takes no arguments and returns an
 * Int. If registration or either check throws, the object never finishes initializing, and later
 * accesses to it fail as well.
 */
package raltevio.wallet.ffi

import com.sun.jna.Native

/**
 * Because this is a Kotlin object, init runs once, on first access, under JVM class
 * initialization, so concurrent first callers wait for that single load.
 */
object IntegrityCheckingUniffiLib {
    init {
        // Native.register must come first, because calling an external function before it is bound
        // throws UnsatisfiedLinkError, and the two checks that follow receive this object.
        // Registration also fails if a declared name has no matching exported symbol, so each
        // Kotlin name must match the library export exactly.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName(componentName = "raltevio_ffi"))
        // This check receives the already registered object. If it throws, initialization stops
        // here and the checksum step is never reached.
        uniffiCheckContractApiVersion(this)
        // This is the last step of init, and no other code can use the object until it returns,
        // because an exception here aborts class initialization.
        uniffiCheckApiChecksums(this)
    }

    /**
     * Each declaration here takes no parameters and returns a Kotlin Int, which JNA maps to a
     * native 32-bit int. The Kotlin name is the symbol name, so renaming any entry breaks
     * registration.
     */
    external fun uniffi_raltevio_ffi_checksum_func_address_from_public_key(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_assemble_transaction(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_build_transaction_message(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_check_page_message(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_check_sponsored_cancel_rotation(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_check_sponsored_move_to_balance(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_check_sponsored_rotation(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_check_sponsored_verified_pass(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_check_sponsored_withdraw(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_check_swap_composition(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_complete_page_transaction(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_complete_transaction_request(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_compose_page_sign_in(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_core_asset_in_collection(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_create_token_account_instruction(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_curve_spot_price_sol(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_default_pin_cost(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_derive_associated_token_address(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_derive_community_vault_address(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_derive_economics_config_address(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_derive_key_link_address(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_derive_metadata_address(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_derive_program_address(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_derive_purse_address(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_derive_reputation_address(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_derive_sas_credential_address(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_derive_token_account_address(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_derive_verification_config_address(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_derive_verified_attestation_address(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_inspect_address(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_key_priority_fee_cap_lamports(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_measure_transaction(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_memo_instruction(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_message_signers(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_open_key_under_pin(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_open_password_envelope(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_page_message_is_transaction(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_parse_address_lookup_table(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_parse_curve_state(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_parse_mint(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_parse_solana_pay_uri(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_parse_token_account(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_read_identity_card_for_key(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_read_key_link(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_read_reputation(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_read_verification_config(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_read_verified_pass(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_read_withdrawal_terms(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_review_page_transaction(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_review_transaction_request(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_seal_key_under_pin(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_seal_password_envelope(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_sign_transaction(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_start_password_login(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_start_password_registration(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_system_transfer_instruction(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_token_account_rent_bytes(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_token_metadata_in_collection(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_token_transfer_instruction(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_value_portfolio(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_withdraw_bonn_instruction(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_func_wrap_dek_for_password(
    ): Int
    /**
     * From here the names change from the func form to method and constructor forms, but they bind
     * the same way and take no arguments.
     */
    external fun uniffi_raltevio_ffi_checksum_method_passwordlogin_finish(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_method_passwordregistration_finish(
    ): Int
    /**
     * The constructor and method entries for seed and signingkey follow, and like the func entries
     * each is looked up by its exact name.
     */
    external fun uniffi_raltevio_ffi_checksum_constructor_seed_generate(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_constructor_seed_import_phrase(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_method_seed_derive_solana_key(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_method_seed_reveal_phrase_once(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_method_seed_word_count(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_constructor_signingkey_generate(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_constructor_signingkey_unseal(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_method_signingkey_public_key(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_method_signingkey_seal(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_method_signingkey_sign_message(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_method_signingkey_sign_page_message(
    ): Int
    external fun uniffi_raltevio_ffi_checksum_method_signingkey_sign_transaction_message(
    ): Int
    /**
     * This is the only declaration whose name carries contract_version instead of checksum; like
     * the rest, it is bound by name and returns an Int.
     */
    external fun ffi_raltevio_ffi_uniffi_contract_version(
    ): Int
}
