package raltevio.wallet.ffi

/**
 * An address failed to parse, named by how it fails.
 */
sealed class AddressException: Exception() {
    
    /**
     * An invalid character. `character` is the offending one and `index` where
     * it sits in the input.
     */
    class InvalidCharacter(
    val `character`: kotlin.String, 
    val `index`: kotlin.UInt
    ) : AddressException() {
        /**
         * Replaces Throwable.message with both fields, e.g. "character=x, index=3".
         */
        override val message
            get() = "character=${ `character` }, index=${ `index` }"
    }
    
    /**
     * The address has the wrong length. `length` is what actually came out.
     */
    class WrongLength(
    val `length`: kotlin.UInt
    ) : AddressException() {
        override val message
            get() = "length=${ `length` }"
    }
    
    /**
     * There was nothing to read.
     */
    class Empty(
    ) : AddressException() {
        /**
         * No fields, so the message is an empty string rather than null.
         */
        override val message
            get() = ""
    }
    

    /**
     * Lets the FFI call path rebuild this error from a failed call's error buffer through
     * FfiConverterTypeAddressError.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<AddressException> {
        override fun lift(error_buf: RustBuffer.ByValue): AddressException = FfiConverterTypeAddressError.lift(error_buf)
    }
}
