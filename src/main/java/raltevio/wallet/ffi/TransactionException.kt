/*
 * Sealed exception hierarchy for transaction failures reported across the foreign-function
 * boundary. Each subclass holds only string or unsigned fields and builds its message from them as
 * comma-separated key=value pairs. The companion turns an error buffer from Rust into one of these
 * subclasses, so callers can match on the concrete type.
 */
package raltevio.wallet.ffi

sealed class TransactionException: Exception() {
    
    class WrongSignatureLength(
        val `signer`: kotlin.String, 
        val `length`: kotlin.UInt
        ) : TransactionException() {
        /**
         * The message is computed on every read rather than stored; for example, signer "A" with
         * length 63 gives "signer=A, length=63".
         */
        override val message
            get() = "signer=${ `signer` }, length=${ `length` }"
    }
    
    class InvalidMessage(
        val `reason`: kotlin.String
        ) : TransactionException() {
        override val message
            get() = "reason=${ `reason` }"
    }
    
    class Compile(
        val `reason`: kotlin.String
        ) : TransactionException() {
        override val message
            get() = "reason=${ `reason` }"
    }
    
    class NotASigner(
        val `signer`: kotlin.String
        ) : TransactionException() {
        override val message
            get() = "signer=${ `signer` }"
    }
    
    class DuplicateSignature(
        val `signer`: kotlin.String
        ) : TransactionException() {
        override val message
            get() = "signer=${ `signer` }"
    }
    
    class InvalidSignature(
        val `signer`: kotlin.String
        ) : TransactionException() {
        override val message
            get() = "signer=${ `signer` }"
    }
    
    /**
     * Keeps the rejected input and the reason apart so callers can read either one without parsing
     * the message.
     */
    class InvalidBlockhash(
        val `value`: kotlin.String, 
        val `reason`: kotlin.String
        ) : TransactionException() {
        override val message
            get() = "value=${ `value` }, reason=${ `reason` }"
    }
    
    class InvalidAddress(
        val `value`: kotlin.String, 
        val `reason`: kotlin.String
        ) : TransactionException() {
        override val message
            get() = "value=${ `value` }, reason=${ `reason` }"
    }
    

    /**
     * Implements the Rust call-status error handler; lift hands the whole buffer to
     * FfiConverterTypeTransactionError.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<TransactionException> {
        override fun lift(error_buf: RustBuffer.ByValue): TransactionException = FfiConverterTypeTransactionError.lift(error_buf)
    }
    
}
