package raltevio.wallet.ffi

/**
 * Raised when a rotation cannot be prepared.
 *
 * Message surface:
 * * [BadAddress] (what: String, reason: String)
 * * [NotTheVeto] (reason: String)
 */

sealed class RotationException : kotlin.Exception() {
    
    class BadAddress(
        
        val `what`: kotlin.String, 
        
        val `reason`: kotlin.String) : RotationException() {
        /**
         * The message is rebuilt from the fields on each read.
         */
        override val message
            get() = "what=${ `what` }, reason=${ `reason` }"
    }
    
    class NotTheVeto(
        
        val `reason`: kotlin.String) : RotationException() {
        override val message
            get() = "reason=${ `reason` }"
    }
    

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<RotationException> {
        /**
         * Delegates to FfiConverterTypeRotationException, which rebuilds the matching subclass
         * from the error buffer.
         */
        override fun lift(error_buf: RustBuffer.ByValue): RotationException = FfiConverterTypeRotationException.lift(error_buf)
    }
}
