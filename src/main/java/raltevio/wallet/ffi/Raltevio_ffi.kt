/*
 * Exposes a native Rust library to Kotlin and guards every crossing of that boundary. Each public
 * function lowers its arguments through FfiConverter objects and hands UniffiLib a fresh
 * UniffiRustCallStatus. The native side writes a code and an error buffer into that status.
 * uniffiCheckCallStatus then turns a nonzero code into a typed exception, an InternalException, or
 * lets the lifted result through. Before any call, IntegrityCheckingUniffiLib is checked against a
 * contract version and one checksum per exported function, method and constructor.
 * uniffiTraitInterfaceCall and its typed variant run the same protocol in reverse when native code
 * calls back into Kotlin.
 */
@file:Suppress("NAME_SHADOWING")

package raltevio.wallet.ffi

/**
 * Synchronized, so concurrent first loads read the system property one at a time. For a
 * componentName of x it reads the key uniffi.component.x.libraryOverride. When that key is unset
 * it returns the fixed name "raltevio_ffi".
 */
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // A null result, meaning the property is absent, is the only case that falls back. An empty
    // string set as the property is returned as it stands.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    return libOverride ?: "raltevio_ffi"
}

/**
 * Status codes carried in UniffiRustCallStatus.code. 0 means the call returned normally. 1 means a
 * declared error whose payload sits in error_buf. 2 means a panic or an unexpected failure.
 */
internal const val UNIFFI_CALL_SUCCESS = 0.toByte()
internal const val UNIFFI_CALL_ERROR = 1.toByte()
internal const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()

// First handle value and the step between handles
private const val UNIFFI_HANDLEMAP_INITIAL = 1.toLong()
private const val UNIFFI_HANDLEMAP_DELTA = 2.toLong()

// Helpers for calling Rust

// Call a rust function that returns a Result<>.  Pass in the Error class companion that corresponds to the Err
private inline fun<U, E: kotlin.Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    // Each call gets its own status object, so a code left over from an earlier call can never be
    // mistaken for this one's outcome.
    var status = UniffiRustCallStatus()
    // The callback's value is captured before the status is checked. If the check throws, that
    // value is dropped and the caller sees only the exception.
    val return_value = callback(status)
    // The check must run after the native call returns, because the native side fills in code and
    // error_buf during the call itself.
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

// Check UniffiRustCallStatus and throw an error if the call wasn't successful
internal fun<E: kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    // Only code 0 lets the captured return value reach the caller. Every other branch throws.
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // For code 1, the handler passed by the wrapper turns error_buf into its own exception
        // type. AddressException, CardException and the others each act as their own handler.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // when the rust code sees a panic, it tries to construct a rustBuffer
        // with the message.  but if that code panics, then it just sends back
        // an empty buffer.
        if (status.error_buf.len > 0) {
            // A nonzero length means the native side managed to encode the panic message, so it is
            // lifted as a String and becomes the exception text.
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            // A zero-length buffer falls back to the fixed text "Rust panic", so a failed message
            // build still throws rather than returning a value.
            throw InternalException("Rust panic")
        }
    } else {
        // Any code other than success, error or panic also ends in InternalException. An
        // out-of-range status therefore never passes silently.
        throw InternalException("Unknown rust call status: $status.code")
    }
}

// Call a rust function that returns a plain value
private inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // Reuses the typed path with UniffiNullRustCallStatusErrorHandler as the handler. Calls with
    // no declared error type thus share the same status checks and panic handling.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

/**
 * Runs a Kotlin implementation on behalf of native code. The outcome is reported through
 * callStatus instead of a thrown exception, because exceptions cannot cross the boundary.
 */
internal inline fun<T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    // Only kotlin.Exception is caught. A Throwable that is not an Exception, such as an Error,
    // propagates out of this function unchanged.
    try {
        // writeReturn runs only when makeCall completes. After an exception, nothing is written to
        // the return slot, and the status code alone tells the native side what happened.
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        // Building the stack trace text can itself fail. In that case an empty string is sent, so
        // the status is still set to code 2.
        val err = try { e.stackTraceToString() } catch(_: Throwable) { "" }
        // Code 2 is written before error_buf. Both must be set together so the native side sees
        // the failure code with its message.
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(err)
    }
}

/**
 * E is reified so the is-check below works at runtime on the generic type. Without reified, the
 * type of E would be erased and the check could not be written.
 */
internal inline fun<T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue,
) {
    // Same call-and-write order as uniffiTraitInterfaceCall. The difference is that a declared
    // error type is reported as code 1 with a structured payload.
    try {
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        // A subclass of E also matches here. It is therefore reported as a declared error, not as
        // unexpected.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            // lowerError encodes the exception into a RustBuffer.ByValue in the form the native
            // side expects for code 1.
            callStatus.error_buf = lowerError(e)
        } else {
            // Exceptions outside E fall through to the same stack-trace path as
            // uniffiTraitInterfaceCall and end with code 2.
            val err = try { e.stackTraceToString() } catch(_: Throwable) { "" }
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(err)
        }
    }
}

/**
 * Compares a fixed contract number with the one the loaded library reports. On any difference it
 * throws before a single exported function can be reached.
 */
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // The contract version these bindings were generated against
    val bindings_contract_version = 30
    // Read from the library object that exists for integrity checks, not from UniffiLib.
    val scaffolding_contract_version = lib.ffi_raltevio_ffi_uniffi_contract_version()
    // An exact match is required. A higher or lower version from the library fails the same way.
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Each native checksum function returns a 16-bit value, zero-extended to an Int, that must equal the
 * constant beside it. The first
 * mismatch throws a RuntimeException, so a library whose signatures differ from these wrappers
 * fails at load and not partway through a call.
 */
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    // The function checks come first. They cover every top-level wrapper in this file, and each
    // wrapper below has a matching entry in this list.
    if (lib.uniffi_raltevio_ffi_checksum_func_address_from_public_key() != 52317.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_inspect_address() != 10762.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_derive_key_link_address() != 35030.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_read_identity_card_for_key() != 61652.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_read_key_link() != 64369.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_core_asset_in_collection() != 43002.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_derive_metadata_address() != 18803.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_token_metadata_in_collection() != 38670.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_check_page_message() != 18589.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_complete_page_transaction() != 14533.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_compose_page_sign_in() != 4721.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_page_message_is_transaction() != 59694.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_review_page_transaction() != 65070.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_open_password_envelope() != 30743.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_seal_password_envelope() != 47789.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_start_password_login() != 44860.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_start_password_registration() != 40653.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_wrap_dek_for_password() != 28938.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_default_pin_cost() != 12124.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_open_key_under_pin() != 1715.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_seal_key_under_pin() != 42060.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_curve_spot_price_sol() != 54814.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_derive_program_address() != 39849.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_parse_curve_state() != 16952.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_parse_mint() != 23896.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_parse_token_account() != 35509.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_value_portfolio() != 34497.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_check_sponsored_cancel_rotation() != 43850.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_complete_transaction_request() != 37429.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_parse_solana_pay_uri() != 14732.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_review_transaction_request() != 43256.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_check_sponsored_move_to_balance() != 60363.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_check_sponsored_rotation() != 44751.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_check_sponsored_verified_pass() != 7285.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_check_sponsored_withdraw() != 64578.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_derive_community_vault_address() != 1383.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_derive_economics_config_address() != 5634.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_derive_reputation_address() != 58620.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_derive_sas_credential_address() != 20754.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_derive_verification_config_address() != 37301.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_derive_verified_attestation_address() != 59701.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_read_reputation() != 63965.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_read_verification_config() != 44241.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_read_verified_pass() != 27021.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_read_withdrawal_terms() != 17126.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_check_swap_composition() != 13330.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_derive_associated_token_address() != 60891.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_derive_purse_address() != 56618.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_key_priority_fee_cap_lamports() != 27801.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_measure_transaction() != 5112.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_parse_address_lookup_table() != 32426.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_withdraw_bonn_instruction() != 6582.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_create_token_account_instruction() != 19235.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_derive_token_account_address() != 48196.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_memo_instruction() != 24515.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_system_transfer_instruction() != 36535.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_token_account_rent_bytes() != 62651.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_token_transfer_instruction() != 39910.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_assemble_transaction() != 60068.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_build_transaction_message() != 51412.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_message_signers() != 35885.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_func_sign_transaction() != 59293.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Method checksums follow, keyed by object and method name, for seed and signingkey operations
    // as well as the finish steps of password login and registration.
    if (lib.uniffi_raltevio_ffi_checksum_method_seed_derive_solana_key() != 38077.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_method_seed_reveal_phrase_once() != 62114.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_method_seed_word_count() != 61312.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_method_signingkey_public_key() != 53524.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_method_signingkey_seal() != 58412.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_method_signingkey_sign_message() != 5010.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_method_signingkey_sign_page_message() != 22447.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_method_signingkey_sign_transaction_message() != 65003.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_method_passwordlogin_finish() != 61754.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_method_passwordregistration_finish() != 41370.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Constructor checksums close the list. They cover the seed and signingkey constructors.
    if (lib.uniffi_raltevio_ffi_checksum_constructor_seed_generate() != 14276.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_constructor_seed_import_phrase() != 29405.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_constructor_signingkey_generate() != 20109.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_raltevio_ffi_checksum_constructor_signingkey_unseal() != 47710.toInt()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

// Touching both library objects runs their initialisers (loading and integrity checks)
fun uniffiEnsureInitialized() {
    // If this object's initialiser throws, the next line is never reached, so this function does
    // not touch UniffiLib after a failed integrity check.
    IntegrityCheckingUniffiLib
    // A reference with no call is enough, since any object's initialiser runs on its first access
    // and only once.
    UniffiLib
}

// Runs the block, then destroys the receiver (if any), ignoring errors from destroy
inline fun <T : Disposable?, R> T.use(block: (T) -> R) =
    try {
        // The block's result becomes the result of use. If the block throws, that exception leaves
        // use after the finally clause has run.
        block(this)
    } finally {
        // The inner try isolates destroy. A failure there is swallowed, so it cannot replace the
        // block's own result or exception.
        try {
            // The safe-call skips destroy for a null receiver. This is why T is bounded by the
            // nullable Disposable?.
            this?.destroy()
        } catch (e: Throwable) {
            // ignored
        }
    }

// Prefer java.lang.ref.Cleaner when the runtime has it, otherwise fall back to JNA's cleaner
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // The forName call is used only for its side effect. If the class cannot be found it
        // throws ClassNotFoundException, and the catch below then chooses the JNA cleaner.
        java.lang.Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        // Only ClassNotFoundException selects this path. Any other failure from the probe
        // propagates to the caller.
        UniffiJnaCleaner()
    }

/**
 * The bytes are lowered, passed to the native address_from_public_key entry, and lifted into an
 * AddressInfo. A declared native error is rethrown as AddressException through that companion.
 */
@Throws(AddressException::class) fun `addressFromPublicKey`(`publicKey`: kotlin.ByteArray): AddressInfo {
    return FfiConverterTypeAddressInfo.lift(
        uniffiRustCallWithError(AddressException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_address_from_public_key(
                FfiConverterByteArray.lower(`publicKey`), _status)
        }
    )
}

/**
 * Same path and same AddressInfo result as addressFromPublicKey, but the input is a String lowered
 * by FfiConverterString. Byte and text inputs therefore end in one result type.
 */
@Throws(AddressException::class) fun `inspectAddress`(`input`: kotlin.String): AddressInfo {
    return FfiConverterTypeAddressInfo.lift(
        uniffiRustCallWithError(AddressException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_inspect_address(
                FfiConverterString.lower(`input`), _status)
        }
    )
}

/**
 * key and vaultProgramId are lowered in declaration order, which is also the native parameter
 * order. The String result is lifted back, and a declared failure becomes CardException.
 */
@Throws(CardException::class) fun `deriveKeyLinkAddress`(`key`: kotlin.String, `vaultProgramId`: kotlin.String): kotlin.String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(CardException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_derive_key_link_address(
                FfiConverterString.lower(`key`), FfiConverterString.lower(`vaultProgramId`), _status)
        }
    )
}

/**
 * Takes raw account bytes plus four strings. The wrapper checks none of them itself, so every
 * rejection of the input reaches the caller as CardException.
 */
@Throws(CardException::class) fun `readIdentityCardForKey`(`data`: kotlin.ByteArray, `owner`: kotlin.String, `vaultProgramId`: kotlin.String, `identityAddress`: kotlin.String, `key`: kotlin.String): IdentityCard {
    return FfiConverterTypeIdentityCard.lift(
        uniffiRustCallWithError(CardException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_read_identity_card_for_key(
                FfiConverterByteArray.lower(`data`), FfiConverterString.lower(`owner`), FfiConverterString.lower(`vaultProgramId`), FfiConverterString.lower(`identityAddress`), FfiConverterString.lower(`key`), _status)
        }
    )
}

/**
 * The result is lifted by FfiConverterOptionalString, so a successful call can return null. A null
 * result and a thrown CardException are separate outcomes that callers must handle apart.
 */
@Throws(CardException::class) fun `readKeyLink`(`data`: kotlin.ByteArray, `owner`: kotlin.String, `vaultProgramId`: kotlin.String): kotlin.String? {
    return FfiConverterOptionalString.lift(
        uniffiRustCallWithError(CardException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_read_key_link(
                FfiConverterByteArray.lower(`data`), FfiConverterString.lower(`owner`), FfiConverterString.lower(`vaultProgramId`), _status)
        }
    )
}

/**
 * collectionAccount is lowered by the optional converter, so passing null is a valid call and not
 * an error. The Boolean answer and an NftException are the two possible outcomes.
 */
@Throws(NftException::class) fun `coreAssetInCollection`(`asset`: FetchedAccount, `owner`: kotlin.String, `collection`: kotlin.String, `collectionAccount`: FetchedAccount?): kotlin.Boolean {
    return FfiConverterBoolean.lift(
        uniffiRustCallWithError(NftException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_core_asset_in_collection(
                FfiConverterTypeFetchedAccount.lower(`asset`), FfiConverterString.lower(`owner`), FfiConverterString.lower(`collection`), FfiConverterOptionalTypeFetchedAccount.lower(`collectionAccount`), _status)
        }
    )
}

/**
 * Takes one String and returns one String. A failure becomes NftException, the same error type as
 * the other collection checks.
 */
@Throws(NftException::class) fun `deriveMetadataAddress`(`mint`: kotlin.String): kotlin.String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(NftException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_derive_metadata_address(
                FfiConverterString.lower(`mint`), _status)
        }
    )
}

/**
 * Same shape as coreAssetInCollection: one FetchedAccount, two strings, and a nullable
 * FetchedAccount lowered by the optional converter, with a Boolean lifted back.
 */
@Throws(NftException::class) fun `tokenMetadataInCollection`(`item`: FetchedAccount, `mint`: kotlin.String, `collection`: kotlin.String, `collectionMetadata`: FetchedAccount?): kotlin.Boolean {
    return FfiConverterBoolean.lift(
        uniffiRustCallWithError(NftException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_token_metadata_in_collection(
                FfiConverterTypeFetchedAccount.lower(`item`), FfiConverterString.lower(`mint`), FfiConverterString.lower(`collection`), FfiConverterOptionalTypeFetchedAccount.lower(`collectionMetadata`), _status)
        }
    )
}

/**
 * Returns a PageMessageKind lifted from the native result. A message the native side rejects
 * surfaces as PageException and not as a kind value.
 */
@Throws(PageException::class) fun `checkPageMessage`(`message`: kotlin.ByteArray): PageMessageKind {
    return FfiConverterTypePageMessageKind.lift(
        uniffiRustCallWithError(PageException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_check_page_message(
                FfiConverterByteArray.lower(`message`), _status)
        }
    )
}

/**
 * Lowers three values: the transaction bytes, the reviewed message bytes and one SignerSignature
 * record. It returns new bytes. The shape matches completeTransactionRequest, but failures here
 * are PageException.
 */
@Throws(PageException::class) fun `completePageTransaction`(`transaction`: kotlin.ByteArray, `reviewedMessage`: kotlin.ByteArray, `signature`: SignerSignature): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(PageException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_complete_page_transaction(
                FfiConverterByteArray.lower(`transaction`), FfiConverterByteArray.lower(`reviewedMessage`), FfiConverterTypeSignerSignature.lower(`signature`), _status)
        }
    )
}

/**
 * Lowers one PageSignInInput record and three strings, in declaration order, then lifts a
 * PageSignIn.
 */
@Throws(PageException::class) fun `composePageSignIn`(`input`: PageSignInInput, `pageHost`: kotlin.String, `account`: kotlin.String, `chain`: kotlin.String): PageSignIn {
    return FfiConverterTypePageSignIn.lift(
        uniffiRustCallWithError(PageException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_compose_page_sign_in(
                FfiConverterTypePageSignInInput.lower(`input`), FfiConverterString.lower(`pageHost`), FfiConverterString.lower(`account`), FfiConverterString.lower(`chain`), _status)
        }
    )
}

/**
 * Goes through uniffiRustCall with no declared error, so this wrapper declares no checked
 * exception. A native panic still surfaces as InternalException.
 */
fun `pageMessageIsTransaction`(`message`: kotlin.ByteArray): kotlin.Boolean {
    return FfiConverterBoolean.lift(
        uniffiRustCall() { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_page_message_is_transaction(
                FfiConverterByteArray.lower(`message`), _status)
        }
    )
}

/**
 * Returns a PageTransactionReview. account and vaultProgramId are lowered as plain strings after
 * the transaction bytes.
 */
@Throws(PageException::class) fun `reviewPageTransaction`(`transaction`: kotlin.ByteArray, `account`: kotlin.String, `vaultProgramId`: kotlin.String): PageTransactionReview {
    return FfiConverterTypePageTransactionReview.lift(
        uniffiRustCallWithError(PageException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_review_page_transaction(
                FfiConverterByteArray.lower(`transaction`), FfiConverterString.lower(`account`), FfiConverterString.lower(`vaultProgramId`), _status)
        }
    )
}

/**
 * Takes six arguments. envelopeVersion is a UInt lowered by FfiConverterUInt, and KdfParams and
 * ExportKey are records with their own converters. Every failure is EnvelopeException.
 */
@Throws(EnvelopeException::class) fun `openPasswordEnvelope`(`blob`: kotlin.String, `wrap`: kotlin.String, `kdf`: KdfParams, `envelopeVersion`: kotlin.UInt, `exportKey`: ExportKey, `identityAddress`: kotlin.String): OpenedEnvelope {
    return FfiConverterTypeOpenedEnvelope.lift(
        uniffiRustCallWithError(EnvelopeException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_open_password_envelope(
                FfiConverterString.lower(`blob`), FfiConverterString.lower(`wrap`), FfiConverterTypeKdfParams.lower(`kdf`), FfiConverterUInt.lower(`envelopeVersion`), FfiConverterTypeExportKey.lower(`exportKey`), FfiConverterString.lower(`identityAddress`), _status)
        }
    )
}

/**
 * The SigningKey object is lowered by FfiConverterTypeSigningKey. Its exportKey and
 * identityAddress parameters are the same ones openPasswordEnvelope takes, and it returns a
 * SealedEnvelope.
 */
@Throws(EnvelopeException::class) fun `sealPasswordEnvelope`(`key`: SigningKey, `exportKey`: ExportKey, `identityAddress`: kotlin.String): SealedEnvelope {
    return FfiConverterTypeSealedEnvelope.lift(
        uniffiRustCallWithError(EnvelopeException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_seal_password_envelope(
                FfiConverterTypeSigningKey.lower(`key`), FfiConverterTypeExportKey.lower(`exportKey`), FfiConverterString.lower(`identityAddress`), _status)
        }
    )
}

/**
 * The password String is lowered into a native buffer. The result is a LoginStart record, and a
 * failure raises OpaqueException.
 */
@Throws(OpaqueException::class) fun `startPasswordLogin`(`password`: kotlin.String): LoginStart {
    return FfiConverterTypeLoginStart.lift(
        uniffiRustCallWithError(OpaqueException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_start_password_login(
                FfiConverterString.lower(`password`), _status)
        }
    )
}

/**
 * Same input and error type as startPasswordLogin, but it lifts a RegistrationStart instead.
 */
@Throws(OpaqueException::class) fun `startPasswordRegistration`(`password`: kotlin.String): RegistrationStart {
    return FfiConverterTypeRegistrationStart.lift(
        uniffiRustCallWithError(OpaqueException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_start_password_registration(
                FfiConverterString.lower(`password`), _status)
        }
    )
}

/**
 * Takes the same exportKey and identityAddress pair as sealPasswordEnvelope, but with a Dek record
 * in place of a SigningKey. It returns a WrappedDek.
 */
@Throws(EnvelopeException::class) fun `wrapDekForPassword`(`dek`: Dek, `exportKey`: ExportKey, `identityAddress`: kotlin.String): WrappedDek {
    return FfiConverterTypeWrappedDek.lift(
        uniffiRustCallWithError(EnvelopeException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_wrap_dek_for_password(
                FfiConverterTypeDek.lower(`dek`), FfiConverterTypeExportKey.lower(`exportKey`), FfiConverterString.lower(`identityAddress`), _status)
        }
    )
}

/**
 * Has no arguments, so only the status is passed. It uses uniffiRustCall with no declared error,
 * and its PinCost result has the type that openKeyUnderPin and sealKeyUnderPin accept.
 */
fun `defaultPinCost`(): PinCost {
    return FfiConverterTypePinCost.lift(
        uniffiRustCall() { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_default_pin_cost(_status)
        }
    )
}

/**
 * A PinSealedKey, the pin, the salt bytes and a PinCost are lowered in that order. A SigningKey
 * object is lifted back, and any failure becomes PinException.
 */
@Throws(PinException::class) fun `openKeyUnderPin`(`sealed`: PinSealedKey, `pin`: kotlin.String, `salt`: kotlin.ByteArray, `cost`: PinCost): SigningKey {
    return FfiConverterTypeSigningKey.lift(
        uniffiRustCallWithError(PinException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_open_key_under_pin(
                FfiConverterTypePinSealedKey.lower(`sealed`), FfiConverterString.lower(`pin`), FfiConverterByteArray.lower(`salt`), FfiConverterTypePinCost.lower(`cost`), _status)
        }
    )
}

/**
 * Takes the same pin, salt and cost parameters as openKeyUnderPin and returns a PinSealedKey. Both
 * functions share PinException for failures.
 */
@Throws(PinException::class) fun `sealKeyUnderPin`(`key`: SigningKey, `pin`: kotlin.String, `salt`: kotlin.ByteArray, `cost`: PinCost): PinSealedKey {
    return FfiConverterTypePinSealedKey.lift(
        uniffiRustCallWithError(PinException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_seal_key_under_pin(
                FfiConverterTypeSigningKey.lower(`key`), FfiConverterString.lower(`pin`), FfiConverterByteArray.lower(`salt`), FfiConverterTypePinCost.lower(`cost`), _status)
        }
    )
}

/**
 * Lowers one CurveSnapshot record and lifts a Double through FfiConverterDouble. A failure becomes
 * PortfolioException.
 */
@Throws(PortfolioException::class) fun `curveSpotPriceSol`(`snapshot`: CurveSnapshot): kotlin.Double {
    return FfiConverterDouble.lift(
        uniffiRustCallWithError(PortfolioException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_curve_spot_price_sol(
                FfiConverterTypeCurveSnapshot.lower(`snapshot`), _status)
        }
    )
}

/**
 * Each seed is a ByteArray, and the whole list goes through FfiConverterSequenceByteArray, an
 * empty list included. The String result is lifted back, and a declared failure raises
 * DerivationException.
 */
@Throws(DerivationException::class) fun `deriveProgramAddress`(`seeds`: List<kotlin.ByteArray>, `programId`: kotlin.String): kotlin.String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(DerivationException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_derive_program_address(
                FfiConverterSequenceByteArray.lower(`seeds`), FfiConverterString.lower(`programId`), _status)
        }
    )
}

/**
 * Parses raw bytes into a CurveSnapshot. That is the input type curveSpotPriceSol takes, and both
 * raise PortfolioException.
 */
@Throws(PortfolioException::class) fun `parseCurveState`(`data`: kotlin.ByteArray): CurveSnapshot {
    return FfiConverterTypeCurveSnapshot.lift(
        uniffiRustCallWithError(PortfolioException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_parse_curve_state(
                FfiConverterByteArray.lower(`data`), _status)
        }
    )
}

/**
 * Raw bytes go in and a MintInfo comes out. Malformed data is reported as PortfolioException, not
 * as a partial record.
 */
@Throws(PortfolioException::class) fun `parseMint`(`data`: kotlin.ByteArray): MintInfo {
    return FfiConverterTypeMintInfo.lift(
        uniffiRustCallWithError(PortfolioException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_parse_mint(
                FfiConverterByteArray.lower(`data`), _status)
        }
    )
}

/**
 * Same pattern as parseMint, but the result is lifted as a TokenAccountInfo.
 */
@Throws(PortfolioException::class) fun `parseTokenAccount`(`data`: kotlin.ByteArray): TokenAccountInfo {
    return FfiConverterTypeTokenAccountInfo.lift(
        uniffiRustCallWithError(PortfolioException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_parse_token_account(
                FfiConverterByteArray.lower(`data`), _status)
        }
    )
}

/**
 * Both lists are lowered whole through their sequence converters. This wrapper does no pairing of
 * holdings to prices, so any mismatch is decided natively and comes back as PortfolioException.
 */
@Throws(PortfolioException::class) fun `valuePortfolio`(`holdings`: List<Holding>, `prices`: List<AssetPrice>): Portfolio {
    return FfiConverterTypePortfolio.lift(
        uniffiRustCallWithError(PortfolioException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_value_portfolio(
                FfiConverterSequenceTypeHolding.lower(`holdings`), FfiConverterSequenceTypeAssetPrice.lower(`prices`), _status)
        }
    )
}

/**
 * The transaction bytes and four strings are lowered in declaration order. A
 * SponsoredCancelRotation is returned, and a failure becomes RotationException.
 */
@Throws(RotationException::class) fun `checkSponsoredCancelRotation`(`transaction`: kotlin.ByteArray, `identity`: kotlin.String, `authority`: kotlin.String, `feePayer`: kotlin.String, `vaultProgramId`: kotlin.String): SponsoredCancelRotation {
    return FfiConverterTypeSponsoredCancelRotation.lift(
        uniffiRustCallWithError(RotationException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_check_sponsored_cancel_rotation(
                FfiConverterByteArray.lower(`transaction`), FfiConverterString.lower(`identity`), FfiConverterString.lower(`authority`), FfiConverterString.lower(`feePayer`), FfiConverterString.lower(`vaultProgramId`), _status)
        }
    )
}

/**
 * Same three inputs as completePageTransaction and also returns bytes, but failures here are
 * SolanaPayException.
 */
@Throws(SolanaPayException::class) fun `completeTransactionRequest`(`transaction`: kotlin.ByteArray, `reviewedMessage`: kotlin.ByteArray, `signature`: SignerSignature): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(SolanaPayException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_complete_transaction_request(
                FfiConverterByteArray.lower(`transaction`), FfiConverterByteArray.lower(`reviewedMessage`), FfiConverterTypeSignerSignature.lower(`signature`), _status)
        }
    )
}

/**
 * The uri String is lowered and a SolanaPayLink is lifted. An unparsable uri ends in
 * SolanaPayException, not in a null result.
 */
@Throws(SolanaPayException::class) fun `parseSolanaPayUri`(`uri`: kotlin.String): SolanaPayLink {
    return FfiConverterTypeSolanaPayLink.lift(
        uniffiRustCallWithError(SolanaPayException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_parse_solana_pay_uri(
                FfiConverterString.lower(`uri`), _status)
        }
    )
}

/**
 * freshBlockhash is lowered by FfiConverterOptionalString, so passing null is valid. The other
 * arguments are required strings, and the result is a ReviewedTransactionRequest.
 */
@Throws(SolanaPayException::class) fun `reviewTransactionRequest`(`transaction`: kotlin.ByteArray, `account`: kotlin.String, `freshBlockhash`: kotlin.String?, `vaultProgramId`: kotlin.String): ReviewedTransactionRequest {
    return FfiConverterTypeReviewedTransactionRequest.lift(
        uniffiRustCallWithError(SolanaPayException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_review_transaction_request(
                FfiConverterByteArray.lower(`transaction`), FfiConverterString.lower(`account`), FfiConverterOptionalString.lower(`freshBlockhash`), FfiConverterString.lower(`vaultProgramId`), _status)
        }
    )
}

/**
 * amount is a ULong lowered by FfiConverterULong. The result is a SponsoredMessage, the same type
 * checkSponsoredRotation and checkSponsoredWithdraw return, and all three raise
 * SponsoredException.
 */
@Throws(SponsoredException::class) fun `checkSponsoredMoveToBalance`(`transaction`: kotlin.ByteArray, `key`: kotlin.String, `identity`: kotlin.String, `amount`: kotlin.ULong, `bonnMint`: kotlin.String): SponsoredMessage {
    return FfiConverterTypeSponsoredMessage.lift(
        uniffiRustCallWithError(SponsoredException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_check_sponsored_move_to_balance(
                FfiConverterByteArray.lower(`transaction`), FfiConverterString.lower(`key`), FfiConverterString.lower(`identity`), FfiConverterULong.lower(`amount`), FfiConverterString.lower(`bonnMint`), _status)
        }
    )
}

/**
 * Takes the transaction bytes plus identity, newAuthority and vaultProgramId, and lifts a
 * SponsoredMessage.
 */
@Throws(SponsoredException::class) fun `checkSponsoredRotation`(`transaction`: kotlin.ByteArray, `identity`: kotlin.String, `newAuthority`: kotlin.String, `vaultProgramId`: kotlin.String): SponsoredMessage {
    return FfiConverterTypeSponsoredMessage.lift(
        uniffiRustCallWithError(SponsoredException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_check_sponsored_rotation(
                FfiConverterByteArray.lower(`transaction`), FfiConverterString.lower(`identity`), FfiConverterString.lower(`newAuthority`), FfiConverterString.lower(`vaultProgramId`), _status)
        }
    )
}

/**
 * Same error type as the other sponsored checks, but it returns its own SponsoredVerifiedPass
 * record.
 */
@Throws(SponsoredException::class) fun `checkSponsoredVerifiedPass`(`transaction`: kotlin.ByteArray, `authority`: kotlin.String, `vaultProgramId`: kotlin.String, `bonnMint`: kotlin.String): SponsoredVerifiedPass {
    return FfiConverterTypeSponsoredVerifiedPass.lift(
        uniffiRustCallWithError(SponsoredException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_check_sponsored_verified_pass(
                FfiConverterByteArray.lower(`transaction`), FfiConverterString.lower(`authority`), FfiConverterString.lower(`vaultProgramId`), FfiConverterString.lower(`bonnMint`), _status)
        }
    )
}

/**
 * Takes seven arguments, with amount as a ULong in the fifth position. The order must match the
 * native signature, because every argument is positional.
 */
@Throws(SponsoredException::class) fun `checkSponsoredWithdraw`(`transaction`: kotlin.ByteArray, `authority`: kotlin.String, `identity`: kotlin.String, `destination`: kotlin.String, `amount`: kotlin.ULong, `vaultProgramId`: kotlin.String, `bonnMint`: kotlin.String): SponsoredMessage {
    return FfiConverterTypeSponsoredMessage.lift(
        uniffiRustCallWithError(SponsoredException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_check_sponsored_withdraw(
                FfiConverterByteArray.lower(`transaction`), FfiConverterString.lower(`authority`), FfiConverterString.lower(`identity`), FfiConverterString.lower(`destination`), FfiConverterULong.lower(`amount`), FfiConverterString.lower(`vaultProgramId`), FfiConverterString.lower(`bonnMint`), _status)
        }
    )
}

/**
 * Takes only vaultProgramId and returns a String. A failure becomes StatsException.
 */
@Throws(StatsException::class) fun `deriveCommunityVaultAddress`(`vaultProgramId`: kotlin.String): kotlin.String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(StatsException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_derive_community_vault_address(
                FfiConverterString.lower(`vaultProgramId`), _status)
        }
    )
}

/**
 * Same single-argument shape and StatsException error type as deriveCommunityVaultAddress.
 */
@Throws(StatsException::class) fun `deriveEconomicsConfigAddress`(`vaultProgramId`: kotlin.String): kotlin.String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(StatsException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_derive_economics_config_address(
                FfiConverterString.lower(`vaultProgramId`), _status)
        }
    )
}

/**
 * Lowers identity and then vaultProgramId, and lifts a String.
 */
@Throws(StatsException::class) fun `deriveReputationAddress`(`identity`: kotlin.String, `vaultProgramId`: kotlin.String): kotlin.String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(StatsException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_derive_reputation_address(
                FfiConverterString.lower(`identity`), FfiConverterString.lower(`vaultProgramId`), _status)
        }
    )
}

/**
 * Takes communityVault and sasProgramId. A String returned by deriveCommunityVaultAddress has the
 * right type for the first argument.
 */
@Throws(StatsException::class) fun `deriveSasCredentialAddress`(`communityVault`: kotlin.String, `sasProgramId`: kotlin.String): kotlin.String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(StatsException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_derive_sas_credential_address(
                FfiConverterString.lower(`communityVault`), FfiConverterString.lower(`sasProgramId`), _status)
        }
    )
}

/**
 * Same single-argument shape as the other vault-scoped derivations, raising StatsException.
 */
@Throws(StatsException::class) fun `deriveVerificationConfigAddress`(`vaultProgramId`: kotlin.String): kotlin.String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(StatsException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_derive_verification_config_address(
                FfiConverterString.lower(`vaultProgramId`), _status)
        }
    )
}

/**
 * Four strings are lowered in declaration order. Because all four are Strings, swapping any two
 * still compiles, so argument order must be kept by hand.
 */
@Throws(StatsException::class) fun `deriveVerifiedAttestationAddress`(`credential`: kotlin.String, `schema`: kotlin.String, `subject`: kotlin.String, `sasProgramId`: kotlin.String): kotlin.String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(StatsException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_derive_verified_attestation_address(
                FfiConverterString.lower(`credential`), FfiConverterString.lower(`schema`), FfiConverterString.lower(`subject`), FfiConverterString.lower(`sasProgramId`), _status)
        }
    )
}

/**
 * Account bytes, owner, vaultProgramId and identity are lowered, and a Reputation record is
 * lifted.
 */
@Throws(StatsException::class) fun `readReputation`(`data`: kotlin.ByteArray, `owner`: kotlin.String, `vaultProgramId`: kotlin.String, `identity`: kotlin.String): Reputation {
    return FfiConverterTypeReputation.lift(
        uniffiRustCallWithError(StatsException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_read_reputation(
                FfiConverterByteArray.lower(`data`), FfiConverterString.lower(`owner`), FfiConverterString.lower(`vaultProgramId`), FfiConverterString.lower(`identity`), _status)
        }
    )
}

/**
 * Lifts a VerificationConfig from account bytes, owner and vaultProgramId.
 */
@Throws(StatsException::class) fun `readVerificationConfig`(`data`: kotlin.ByteArray, `owner`: kotlin.String, `vaultProgramId`: kotlin.String): VerificationConfig {
    return FfiConverterTypeVerificationConfig.lift(
        uniffiRustCallWithError(StatsException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_read_verification_config(
                FfiConverterByteArray.lower(`data`), FfiConverterString.lower(`owner`), FfiConverterString.lower(`vaultProgramId`), _status)
        }
    )
}

/**
 * nowUnixSeconds is supplied by the caller and lowered as a Long. This wrapper never reads a
 * clock, so the time used is whatever the caller passes.
 */
@Throws(StatsException::class) fun `readVerifiedPass`(`data`: kotlin.ByteArray, `owner`: kotlin.String, `sasProgramId`: kotlin.String, `credential`: kotlin.String, `schema`: kotlin.String, `subject`: kotlin.String, `nowUnixSeconds`: kotlin.Long): VerifiedPass {
    return FfiConverterTypeVerifiedPass.lift(
        uniffiRustCallWithError(StatsException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_read_verified_pass(
                FfiConverterByteArray.lower(`data`), FfiConverterString.lower(`owner`), FfiConverterString.lower(`sasProgramId`), FfiConverterString.lower(`credential`), FfiConverterString.lower(`schema`), FfiConverterString.lower(`subject`), FfiConverterLong.lower(`nowUnixSeconds`), _status)
        }
    )
}

/**
 * Same three-argument read shape as readVerificationConfig, but it lifts a WithdrawalTerms record.
 */
@Throws(StatsException::class) fun `readWithdrawalTerms`(`data`: kotlin.ByteArray, `owner`: kotlin.String, `vaultProgramId`: kotlin.String): WithdrawalTerms {
    return FfiConverterTypeWithdrawalTerms.lift(
        uniffiRustCallWithError(StatsException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_read_withdrawal_terms(
                FfiConverterByteArray.lower(`data`), FfiConverterString.lower(`owner`), FfiConverterString.lower(`vaultProgramId`), _status)
        }
    )
}

/**
 * Returns nothing. Normal completion is the only sign the check passed, and a rejection can arrive
 * only as SwapException.
 */
@Throws(SwapException::class) fun `checkSwapComposition`(`message`: kotlin.ByteArray, `lookupTables`: List<LookupTable>, `terms`: SwapTerms) {
    uniffiRustCallWithError(SwapException) { _status ->
        UniffiLib.uniffi_raltevio_ffi_fn_func_check_swap_composition(
            FfiConverterByteArray.lower(`message`), FfiConverterSequenceTypeLookupTable.lower(`lookupTables`), FfiConverterTypeSwapTerms.lower(`terms`), _status)
    }
}

/**
 * Takes owner and mint and returns a String. Unlike deriveTokenAccountAddress, it takes no
 * tokenProgramId and raises SwapException.
 */
@Throws(SwapException::class) fun `deriveAssociatedTokenAddress`(`owner`: kotlin.String, `mint`: kotlin.String): kotlin.String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(SwapException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_derive_associated_token_address(
                FfiConverterString.lower(`owner`), FfiConverterString.lower(`mint`), _status)
        }
    )
}

/**
 * Lowers identity and bonnMint and lifts a String. A failure becomes SwapException.
 */
@Throws(SwapException::class) fun `derivePurseAddress`(`identity`: kotlin.String, `bonnMint`: kotlin.String): kotlin.String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(SwapException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_derive_purse_address(
                FfiConverterString.lower(`identity`), FfiConverterString.lower(`bonnMint`), _status)
        }
    )
}

/**
 * Has no arguments and no declared error. The ULong result is lifted by FfiConverterULong, which
 * keeps the full unsigned range.
 */
fun `keyPriorityFeeCapLamports`(): kotlin.ULong {
    return FfiConverterULong.lift(
        uniffiRustCall() { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_key_priority_fee_cap_lamports(_status)
        }
    )
}

/**
 * The message bytes are lowered and a TransactionSize record is lifted. A failure becomes
 * SwapException.
 */
@Throws(SwapException::class) fun `measureTransaction`(`message`: kotlin.ByteArray): TransactionSize {
    return FfiConverterTypeTransactionSize.lift(
        uniffiRustCallWithError(SwapException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_measure_transaction(
                FfiConverterByteArray.lower(`message`), _status)
        }
    )
}

/**
 * Lifts a List of String through FfiConverterSequenceString. An empty list is an ordinary result,
 * distinct from a SwapException.
 */
@Throws(SwapException::class) fun `parseAddressLookupTable`(`data`: kotlin.ByteArray, `owner`: kotlin.String): List<kotlin.String> {
    return FfiConverterSequenceString.lift(
        uniffiRustCallWithError(SwapException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_parse_address_lookup_table(
                FfiConverterByteArray.lower(`data`), FfiConverterString.lower(`owner`), _status)
        }
    )
}

/**
 * Lowers one WithdrawBonnParams record and lifts an Instruction.
 */
@Throws(SwapException::class) fun `withdrawBonnInstruction`(`params`: WithdrawBonnParams): Instruction {
    return FfiConverterTypeInstruction.lift(
        uniffiRustCallWithError(SwapException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_withdraw_bonn_instruction(
                FfiConverterTypeWithdrawBonnParams.lower(`params`), _status)
        }
    )
}

/**
 * Lowers four strings in order, payer, owner, mint and tokenProgramId, and lifts an Instruction. A
 * failure becomes TransferException.
 */
@Throws(TransferException::class) fun `createTokenAccountInstruction`(`payer`: kotlin.String, `owner`: kotlin.String, `mint`: kotlin.String, `tokenProgramId`: kotlin.String): Instruction {
    return FfiConverterTypeInstruction.lift(
        uniffiRustCallWithError(TransferException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_create_token_account_instruction(
                FfiConverterString.lower(`payer`), FfiConverterString.lower(`owner`), FfiConverterString.lower(`mint`), FfiConverterString.lower(`tokenProgramId`), _status)
        }
    )
}

/**
 * Takes the same owner, mint and tokenProgramId as createTokenAccountInstruction, but without
 * payer, and returns a String.
 */
@Throws(TransferException::class) fun `deriveTokenAccountAddress`(`owner`: kotlin.String, `mint`: kotlin.String, `tokenProgramId`: kotlin.String): kotlin.String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(TransferException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_derive_token_account_address(
                FfiConverterString.lower(`owner`), FfiConverterString.lower(`mint`), FfiConverterString.lower(`tokenProgramId`), _status)
        }
    )
}

/**
 * Lowers memo and signer and lifts an Instruction.
 */
@Throws(TransferException::class) fun `memoInstruction`(`memo`: kotlin.String, `signer`: kotlin.String): Instruction {
    return FfiConverterTypeInstruction.lift(
        uniffiRustCallWithError(TransferException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_memo_instruction(
                FfiConverterString.lower(`memo`), FfiConverterString.lower(`signer`), _status)
        }
    )
}

/**
 * lamports is a ULong lowered by FfiConverterULong, so amounts above the signed Long range pass
 * through unchanged.
 */
@Throws(TransferException::class) fun `systemTransferInstruction`(`from`: kotlin.String, `to`: kotlin.String, `lamports`: kotlin.ULong): Instruction {
    return FfiConverterTypeInstruction.lift(
        uniffiRustCallWithError(TransferException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_system_transfer_instruction(
                FfiConverterString.lower(`from`), FfiConverterString.lower(`to`), FfiConverterULong.lower(`lamports`), _status)
        }
    )
}

/**
 * Takes a tokenProgramId String and lifts a UInt through FfiConverterUInt.
 */
@Throws(TransferException::class) fun `tokenAccountRentBytes`(`tokenProgramId`: kotlin.String): kotlin.UInt {
    return FfiConverterUInt.lift(
        uniffiRustCallWithError(TransferException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_token_account_rent_bytes(
                FfiConverterString.lower(`tokenProgramId`), _status)
        }
    )
}

/**
 * Lowers one TokenTransfer record and lifts an Instruction.
 */
@Throws(TransferException::class) fun `tokenTransferInstruction`(`params`: TokenTransfer): Instruction {
    return FfiConverterTypeInstruction.lift(
        uniffiRustCallWithError(TransferException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_token_transfer_instruction(
                FfiConverterTypeTokenTransfer.lower(`params`), _status)
        }
    )
}

/**
 * Takes message bytes and signatures that were already computed, and lifts an
 * AssembledTransaction.
 */
@Throws(TransactionException::class) fun `assembleTransaction`(`message`: kotlin.ByteArray, `signatures`: List<SignerSignature>): AssembledTransaction {
    return FfiConverterTypeAssembledTransaction.lift(
        uniffiRustCallWithError(TransactionException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_assemble_transaction(
                FfiConverterByteArray.lower(`message`), FfiConverterSequenceTypeSignerSignature.lower(`signatures`), _status)
        }
    )
}

/**
 * Lowers an UnsignedTransaction record and returns the message bytes.
 */
@Throws(TransactionException::class) fun `buildTransactionMessage`(`transaction`: UnsignedTransaction): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(TransactionException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_build_transaction_message(
                FfiConverterTypeUnsignedTransaction.lower(`transaction`), _status)
        }
    )
}

/**
 * Takes message bytes and lifts a List of String, in the order the sequence converter reads them.
 */
@Throws(TransactionException::class) fun `messageSigners`(`message`: kotlin.ByteArray): List<kotlin.String> {
    return FfiConverterSequenceString.lift(
        uniffiRustCallWithError(TransactionException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_message_signers(
                FfiConverterByteArray.lower(`message`), _status)
        }
    )
}

/**
 * Takes an UnsignedTransaction and a list of SigningKey objects, each lowered by the sequence
 * converter. It returns the same AssembledTransaction type as assembleTransaction, which takes
 * ready-made signatures instead of keys.
 */
@Throws(TransactionException::class) fun `signTransaction`(`transaction`: UnsignedTransaction, `signers`: List<SigningKey>): AssembledTransaction {
    return FfiConverterTypeAssembledTransaction.lift(
        uniffiRustCallWithError(TransactionException) { _status ->
            UniffiLib.uniffi_raltevio_ffi_fn_func_sign_transaction(
                FfiConverterTypeUnsignedTransaction.lower(`transaction`), FfiConverterSequenceTypeSigningKey.lower(`signers`), _status)
        }
    )
}
