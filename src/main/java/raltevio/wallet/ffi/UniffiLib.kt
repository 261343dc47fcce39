/*
 * Loads the native raltevio_ffi library once and exposes its exported C functions to Kotlin
 * through JNA direct mapping, so each external fun here is a raw entry point with no checking of
 * its own. Native objects are named by Long handles: constructors and some functions produce them,
 * clone and method entry points take them, and free entry points give them up. Nearly every call
 * ends with a UniffiRustCallStatus that the native side fills in, which a caller must read before
 * trusting the return value. Richer values travel as RustBuffer or ForeignBytes, and the
 * rust_future groups at the end handle asynchronous results per return type.
 */
package raltevio.wallet.ffi

import com.sun.jna.Native

// JNA bindings to the extern-C functions of the native raltevio_ffi library.
internal object UniffiLib {
    /**
     * Runs when UniffiLib is first touched, because a Kotlin object initializes on first access
     * rather than at startup; if registration throws, the JVM marks the class as failed and every
     * later access throws NoClassDefFoundError instead of retrying the load.
     */
    init {
        // Native.register binds each external fun of this class by its exact name to a symbol in
        // the loaded library, so the Kotlin names must match the exported C names character for
        // character, and a symbol the library lacks makes registration fail here rather than at
        // the first call. Arguments are matched by position and JVM type, not by the Kotlin
        // parameter names, and every function that takes a status takes it as its last argument.
        Native.register(UniffiLib::class.java, findLibraryName(componentName = "raltevio_ffi"))
    }

    // Cleaner shared by every generated object, created on first use.
    internal val CLEANER: UniffiCleaner by lazy { UniffiCleaner.create() }

    /**
     * Each clone entry point takes a Long handle and returns a Long. Handles cross as plain 64-bit
     * numbers with no type tag, so passing a handle of one kind to another kind's entry point is
     * not caught on this side.
     */
    external fun uniffi_raltevio_ffi_fn_clone_dek(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    
    /**
     * Same shape as the other clone entry points: one Long in, one Long out, with any failure
     * reported only through the status.
     */
    external fun uniffi_raltevio_ffi_fn_clone_exportkey(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    
    external fun uniffi_raltevio_ffi_fn_clone_passwordlogin(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    
    external fun uniffi_raltevio_ffi_fn_clone_passwordregistration(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    
    external fun uniffi_raltevio_ffi_fn_clone_seed(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    
    external fun uniffi_raltevio_ffi_fn_clone_signingkey(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    
    /**
     * The seed constructors take the word count and passphrase as RustBuffer values rather than
     * primitives, so both are serialized before the call and handed over under the ownership rule
     * noted above rustbuffer_alloc; the Long result is a handle.
     */
    external fun uniffi_raltevio_ffi_fn_constructor_seed_generate(`wordCount`: RustBuffer.ByValue,`passphrase`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    
    external fun uniffi_raltevio_ffi_fn_constructor_seed_import_phrase(`phrase`: RustBuffer.ByValue,`passphrase`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    
    /**
     * Takes no input besides the status, so a failure can only show up there; the returned Long is
     * not a usable handle unless the status reports success.
     */
    external fun uniffi_raltevio_ffi_fn_constructor_signingkey_generate(uniffi_out_err: UniffiRustCallStatus,
    ): Long
    
    /**
     * Takes the sealed bytes and a wrapping key as buffers and yields a handle; signingkey_seal
     * near the end goes the other way, taking a handle plus a wrapping key and returning a buffer.
     */
    external fun uniffi_raltevio_ffi_fn_constructor_signingkey_unseal(`sealed`: RustBuffer.ByValue,`wrappingKey`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    
    /**
     * The free entry points return nothing, so the status is the only place a failure can show.
     * Nothing on this side marks a handle as released, so after a free the same number must not be
     * passed to any entry point here again.
     */
    external fun uniffi_raltevio_ffi_fn_free_dek(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_raltevio_ffi_fn_free_exportkey(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_raltevio_ffi_fn_free_passwordlogin(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_raltevio_ffi_fn_free_passwordregistration(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_raltevio_ffi_fn_free_seed(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_raltevio_ffi_fn_free_signingkey(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    
    /**
     * From here on, the func entry points are plain functions rather than methods: inputs arrive
     * as RustBuffers or primitives, and a RustBuffer result belongs to the caller, who must free
     * it or hand it back to Rust.
     */
    external fun uniffi_raltevio_ffi_fn_func_address_from_public_key(`publicKey`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Both the message and the signatures go in as single buffers, so a collection of signatures
     * has to be serialized into one RustBuffer before the call.
     */
    external fun uniffi_raltevio_ffi_fn_func_assemble_transaction(`message`: RustBuffer.ByValue,`signatures`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_build_transaction_message(`transaction`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_check_page_message(`message`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_check_sponsored_cancel_rotation(`transaction`: RustBuffer.ByValue,`identity`: RustBuffer.ByValue,`authority`: RustBuffer.ByValue,`feePayer`: RustBuffer.ByValue,`vaultProgramId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * amount is passed as a primitive Long, not inside a buffer, so it crosses as a raw 64-bit
     * value with no serialization step.
     */
    external fun uniffi_raltevio_ffi_fn_func_check_sponsored_move_to_balance(`transaction`: RustBuffer.ByValue,`key`: RustBuffer.ByValue,`identity`: RustBuffer.ByValue,`amount`: Long,`bonnMint`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_check_sponsored_rotation(`transaction`: RustBuffer.ByValue,`identity`: RustBuffer.ByValue,`newAuthority`: RustBuffer.ByValue,`vaultProgramId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_check_sponsored_verified_pass(`transaction`: RustBuffer.ByValue,`authority`: RustBuffer.ByValue,`vaultProgramId`: RustBuffer.ByValue,`bonnMint`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * This takes seven arguments before the status; because direct mapping matches them by
     * position, swapping two RustBuffer arguments would compile and run but hand the native side
     * the wrong values.
     */
    external fun uniffi_raltevio_ffi_fn_func_check_sponsored_withdraw(`transaction`: RustBuffer.ByValue,`authority`: RustBuffer.ByValue,`identity`: RustBuffer.ByValue,`destination`: RustBuffer.ByValue,`amount`: Long,`vaultProgramId`: RustBuffer.ByValue,`bonnMint`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Returns Unit, so the check can report its outcome only through the status: success leaves it
     * unchanged, and any rejection has to be read from the status rather than from a return value.
     */
    external fun uniffi_raltevio_ffi_fn_func_check_swap_composition(`message`: RustBuffer.ByValue,`lookupTables`: RustBuffer.ByValue,`terms`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_raltevio_ffi_fn_func_complete_page_transaction(`transaction`: RustBuffer.ByValue,`reviewedMessage`: RustBuffer.ByValue,`signature`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_complete_transaction_request(`transaction`: RustBuffer.ByValue,`reviewedMessage`: RustBuffer.ByValue,`signature`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_compose_page_sign_in(`input`: RustBuffer.ByValue,`pageHost`: RustBuffer.ByValue,`account`: RustBuffer.ByValue,`chain`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * The answer comes back as a single Byte, not a Kotlin Boolean, so the caller must turn it
     * into a truth value; page_message_is_transaction and token_metadata_in_collection below
     * return their answers the same way.
     */
    external fun uniffi_raltevio_ffi_fn_func_core_asset_in_collection(`asset`: RustBuffer.ByValue,`owner`: RustBuffer.ByValue,`collection`: RustBuffer.ByValue,`collectionAccount`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    
    external fun uniffi_raltevio_ffi_fn_func_create_token_account_instruction(`payer`: RustBuffer.ByValue,`owner`: RustBuffer.ByValue,`mint`: RustBuffer.ByValue,`tokenProgramId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * The result is a primitive Double, so there is no buffer to free, and the value means nothing
     * unless the status reports success.
     */
    external fun uniffi_raltevio_ffi_fn_func_curve_spot_price_sol(`snapshot`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Double
    
    /**
     * Takes nothing besides the status yet still returns a RustBuffer, which belongs to the caller
     * like any other buffer result.
     */
    external fun uniffi_raltevio_ffi_fn_func_default_pin_cost(uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_derive_associated_token_address(`owner`: RustBuffer.ByValue,`mint`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * The derive_ entry points take addresses and program ids as RustBuffers and return the
     * derived value in a new RustBuffer, so a loop of derivations produces one buffer per call,
     * each of which must be released.
     */
    external fun uniffi_raltevio_ffi_fn_func_derive_community_vault_address(`vaultProgramId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_derive_economics_config_address(`vaultProgramId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_derive_key_link_address(`key`: RustBuffer.ByValue,`vaultProgramId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_derive_metadata_address(`mint`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * seeds arrives as one RustBuffer, so a list of seeds must be serialized into a single buffer
     * before the call.
     */
    external fun uniffi_raltevio_ffi_fn_func_derive_program_address(`seeds`: RustBuffer.ByValue,`programId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_derive_purse_address(`identity`: RustBuffer.ByValue,`bonnMint`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_derive_reputation_address(`identity`: RustBuffer.ByValue,`vaultProgramId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_derive_sas_credential_address(`communityVault`: RustBuffer.ByValue,`sasProgramId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_derive_token_account_address(`owner`: RustBuffer.ByValue,`mint`: RustBuffer.ByValue,`tokenProgramId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_derive_verification_config_address(`vaultProgramId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_derive_verified_attestation_address(`credential`: RustBuffer.ByValue,`schema`: RustBuffer.ByValue,`subject`: RustBuffer.ByValue,`sasProgramId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_inspect_address(`input`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Returns a primitive Long, so nothing needs freeing; like the Double result above, it is only
     * meaningful on a success status.
     */
    external fun uniffi_raltevio_ffi_fn_func_key_priority_fee_cap_lamports(uniffi_out_err: UniffiRustCallStatus,
    ): Long
    
    external fun uniffi_raltevio_ffi_fn_func_measure_transaction(`message`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_memo_instruction(`memo`: RustBuffer.ByValue,`signer`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_message_signers(`message`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Returns a Long handle, while seal_key_under_pin below takes a Long handle for key and
     * returns a buffer; salt and cost are inputs to both.
     */
    external fun uniffi_raltevio_ffi_fn_func_open_key_under_pin(`sealed`: RustBuffer.ByValue,`pin`: RustBuffer.ByValue,`salt`: RustBuffer.ByValue,`cost`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    
    /**
     * exportKey is a Long handle, so that object stays on the native side and only its number
     * crosses here; envelopeVersion is a primitive Int rather than part of a buffer.
     */
    external fun uniffi_raltevio_ffi_fn_func_open_password_envelope(`blob`: RustBuffer.ByValue,`wrap`: RustBuffer.ByValue,`kdf`: RustBuffer.ByValue,`envelopeVersion`: Int,`exportKey`: Long,`identityAddress`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_page_message_is_transaction(`message`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    
    external fun uniffi_raltevio_ffi_fn_func_parse_address_lookup_table(`data`: RustBuffer.ByValue,`owner`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_parse_curve_state(`data`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_parse_mint(`data`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_parse_solana_pay_uri(`uri`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_parse_token_account(`data`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_read_identity_card_for_key(`data`: RustBuffer.ByValue,`owner`: RustBuffer.ByValue,`vaultProgramId`: RustBuffer.ByValue,`identityAddress`: RustBuffer.ByValue,`key`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_read_key_link(`data`: RustBuffer.ByValue,`owner`: RustBuffer.ByValue,`vaultProgramId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_read_reputation(`data`: RustBuffer.ByValue,`owner`: RustBuffer.ByValue,`vaultProgramId`: RustBuffer.ByValue,`identity`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_read_verification_config(`data`: RustBuffer.ByValue,`owner`: RustBuffer.ByValue,`vaultProgramId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * nowUnixSeconds comes in as a Long from the caller, so the time the native side uses is
     * whatever value the caller passes.
     */
    external fun uniffi_raltevio_ffi_fn_func_read_verified_pass(`data`: RustBuffer.ByValue,`owner`: RustBuffer.ByValue,`sasProgramId`: RustBuffer.ByValue,`credential`: RustBuffer.ByValue,`schema`: RustBuffer.ByValue,`subject`: RustBuffer.ByValue,`nowUnixSeconds`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_read_withdrawal_terms(`data`: RustBuffer.ByValue,`owner`: RustBuffer.ByValue,`vaultProgramId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_review_page_transaction(`transaction`: RustBuffer.ByValue,`account`: RustBuffer.ByValue,`vaultProgramId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * freshBlockhash is an input here but not for review_page_transaction above, so the two review
     * calls are not interchangeable even though both take transaction, account and vaultProgramId.
     */
    external fun uniffi_raltevio_ffi_fn_func_review_transaction_request(`transaction`: RustBuffer.ByValue,`account`: RustBuffer.ByValue,`freshBlockhash`: RustBuffer.ByValue,`vaultProgramId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_seal_key_under_pin(`key`: Long,`pin`: RustBuffer.ByValue,`salt`: RustBuffer.ByValue,`cost`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * key and exportKey are both Long handles rather than buffers, so neither object's contents
     * cross to the JVM side through this call.
     */
    external fun uniffi_raltevio_ffi_fn_func_seal_password_envelope(`key`: Long,`exportKey`: Long,`identityAddress`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_sign_transaction(`transaction`: RustBuffer.ByValue,`signers`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Login and registration start with a plain function that returns a RustBuffer; their finish
     * steps further down are methods that take a Long handle as ptr.
     */
    external fun uniffi_raltevio_ffi_fn_func_start_password_login(`password`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_start_password_registration(`password`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * lamports is a primitive Long, passed as a raw 64-bit value next to the two address buffers.
     */
    external fun uniffi_raltevio_ffi_fn_func_system_transfer_instruction(`from`: RustBuffer.ByValue,`to`: RustBuffer.ByValue,`lamports`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_token_account_rent_bytes(`tokenProgramId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Int
    
    external fun uniffi_raltevio_ffi_fn_func_token_metadata_in_collection(`item`: RustBuffer.ByValue,`mint`: RustBuffer.ByValue,`collection`: RustBuffer.ByValue,`collectionMetadata`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    
    /**
     * All of the transfer's inputs travel in the single params buffer, so their order and layout
     * are set by how that buffer is serialized, not by this signature.
     */
    external fun uniffi_raltevio_ffi_fn_func_token_transfer_instruction(`params`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_value_portfolio(`holdings`: RustBuffer.ByValue,`prices`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_func_withdraw_bonn_instruction(`params`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * dek and exportKey are handles, so only the identity address is serialized; the wrapped
     * result comes back as a caller-owned buffer.
     */
    external fun uniffi_raltevio_ffi_fn_func_wrap_dek_for_password(`dek`: Long,`exportKey`: Long,`identityAddress`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Method entry points take the receiver's handle as ptr first. response arrives as
     * ForeignBytes, not a RustBuffer, so the hand-over rule noted at rustbuffer_alloc does not
     * cover it.
     */
    external fun uniffi_raltevio_ffi_fn_method_passwordlogin_finish(`ptr`: Long,`response`: ForeignBytes.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_method_passwordregistration_finish(`ptr`: Long,`response`: ForeignBytes.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * account is a primitive Int, and the result is a new Long handle rather than a buffer, so the
     * derived key stays on the native side.
     */
    external fun uniffi_raltevio_ffi_fn_method_seed_derive_solana_key(`ptr`: Long,`account`: Int,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    
    /**
     * The phrase comes back in a RustBuffer the caller owns, so its bytes stay in native memory
     * until that buffer is freed.
     */
    external fun uniffi_raltevio_ffi_fn_method_seed_reveal_phrase_once(`ptr`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_method_seed_word_count(`ptr`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Int
    
    /**
     * The signingkey methods all take the key handle as ptr; the ones taking a message receive it
     * as a RustBuffer and return a new buffer.
     */
    external fun uniffi_raltevio_ffi_fn_method_signingkey_public_key(`ptr`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_method_signingkey_seal(`ptr`: Long,`wrappingKey`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_method_signingkey_sign_message(`ptr`: Long,`message`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_method_signingkey_sign_page_message(`ptr`: Long,`message`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_raltevio_ffi_fn_method_signingkey_sign_transaction_message(`ptr`: Long,`message`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * A RustBuffer returned from any function here belongs to the caller. It must be released
     * exactly once with ffi_raltevio_ffi_rustbuffer_free, unless it is passed back to Rust as a
     * RustBuffer argument, which hands ownership over.
     */
    external fun ffi_raltevio_ffi_rustbuffer_alloc(`size`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Turns JVM-owned ForeignBytes into a RustBuffer, which from then on falls under the ownership
     * rule above.
     */
    external fun ffi_raltevio_ffi_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Even release carries a status, so a failed free can be reported. buf is passed by value, so
     * after the call the same data pointer and length must not be read or freed again.
     */
    external fun ffi_raltevio_ffi_rustbuffer_free(`buf`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    
    /**
     * Passing buf hands it to Rust, so after reserve only the returned buffer is valid; the old
     * one must be neither read nor freed.
     */
    external fun ffi_raltevio_ffi_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Each future group, from u8 through void, has poll, cancel, free and complete. Only complete
     * takes a status, so poll, cancel and free cannot report errors that way. poll also takes a
     * callback and an opaque callbackData Long.
     */
    external fun ffi_raltevio_ffi_rust_future_poll_u8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    /**
     * cancel and free take only the future handle and return nothing.
     */
    external fun ffi_raltevio_ffi_rust_future_cancel_u8(`handle`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_free_u8(`handle`: Long,
    ): Unit
    
    /**
     * Returns a Byte, as does complete_i8 below: each signed and unsigned pair of a width shares
     * one JVM type, so the caller decides how to read the bits.
     */
    external fun ffi_raltevio_ffi_rust_future_complete_u8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    
    external fun ffi_raltevio_ffi_rust_future_poll_i8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_cancel_i8(`handle`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_free_i8(`handle`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_complete_i8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    
    external fun ffi_raltevio_ffi_rust_future_poll_u16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_cancel_u16(`handle`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_free_u16(`handle`: Long,
    ): Unit
    
    /**
     * u16 and i16 both come back as Short, following the same sharing of one JVM type per width.
     */
    external fun ffi_raltevio_ffi_rust_future_complete_u16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Short
    
    external fun ffi_raltevio_ffi_rust_future_poll_i16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_cancel_i16(`handle`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_free_i16(`handle`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_complete_i16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Short
    
    external fun ffi_raltevio_ffi_rust_future_poll_u32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_cancel_u32(`handle`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_free_u32(`handle`: Long,
    ): Unit
    
    /**
     * u32 and i32 both come back as Int.
     */
    external fun ffi_raltevio_ffi_rust_future_complete_u32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Int
    
    external fun ffi_raltevio_ffi_rust_future_poll_i32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_cancel_i32(`handle`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_free_i32(`handle`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_complete_i32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Int
    
    external fun ffi_raltevio_ffi_rust_future_poll_u64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_cancel_u64(`handle`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_free_u64(`handle`: Long,
    ): Unit
    
    /**
     * u64 and i64 both come back as Long; a Kotlin Long is signed, so reading the bits as unsigned
     * is left to the caller.
     */
    external fun ffi_raltevio_ffi_rust_future_complete_u64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    
    external fun ffi_raltevio_ffi_rust_future_poll_i64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_cancel_i64(`handle`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_free_i64(`handle`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_complete_i64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    
    external fun ffi_raltevio_ffi_rust_future_poll_f32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_cancel_f32(`handle`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_free_f32(`handle`: Long,
    ): Unit
    
    /**
     * Floats come back as primitives, so unlike the rust_buffer group there is nothing to free
     * after completion.
     */
    external fun ffi_raltevio_ffi_rust_future_complete_f32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Float
    
    external fun ffi_raltevio_ffi_rust_future_poll_f64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_cancel_f64(`handle`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_free_f64(`handle`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_complete_f64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Double
    
    external fun ffi_raltevio_ffi_rust_future_poll_rust_buffer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit
    
    /**
     * The RustBuffer from this complete belongs to the caller under the same rule as any other
     * buffer result here.
     */
    external fun ffi_raltevio_ffi_rust_future_complete_rust_buffer(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun ffi_raltevio_ffi_rust_future_poll_void(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_cancel_void(`handle`: Long,
    ): Unit
    
    external fun ffi_raltevio_ffi_rust_future_free_void(`handle`: Long,
    ): Unit
    
    /**
     * Returns Unit, so for this group the status is the only result complete delivers.
     */
    external fun ffi_raltevio_ffi_rust_future_complete_void(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    
}
