/*
 * Declares the error kinds raised while checking a Solana Pay request, as subclasses of one sealed
 * exception so that a `when` over them can be exhaustive. Each kind builds its message from its
 * own fields. The companion object decodes a native error buffer into one of these kinds.
 */
package raltevio.wallet.ffi

/**
 * Errors raised while checking a Solana Pay request.
 */
public sealed class SolanaPayException: kotlin.Exception() {
    
    
    /**
     * Each kind with no fields, like this one, overrides message with an empty string, so only the
     * subclass type tells these kinds apart.
     */
    class AlreadySigned : SolanaPayException() {
        override val message: String
            get() = ""
    }
    
    class BadAddress(
        val `what`: kotlin.String, 
        val `reason`: kotlin.String) : SolanaPayException() {
        /**
         * The message joins both fields as key=value pairs in declaration order, what first and
         * reason second.
         */
        override val message: String
            get() = "what=${ `what` }, reason=${ `reason` }"
    }
    
    class BadComputeBudget : SolanaPayException() {
        override val message: String
            get() = ""
    }
    
    class BadSignature(
        val `signer`: kotlin.String) : SolanaPayException() {
        override val message: String
            get() = "signer=${ `signer` }"
    }
    
    class DurableNonce : SolanaPayException() {
        override val message: String
            get() = ""
    }
    
    class GivesAwayTheWallet : SolanaPayException() {
        override val message: String
            get() = ""
    }
    
    class LegacyTransaction : SolanaPayException() {
        override val message: String
            get() = ""
    }
    
    class MalformedLink : SolanaPayException() {
        override val message: String
            get() = ""
    }
    
    class MissingSignature(
        val `signer`: kotlin.String) : SolanaPayException() {
        override val message: String
            get() = "signer=${ `signer` }"
    }
    
    class NotATransaction(
        val `reason`: kotlin.String) : SolanaPayException() {
        override val message: String
            get() = "reason=${ `reason` }"
    }
    
    class NotForThisWallet : SolanaPayException() {
        override val message: String
            get() = ""
    }
    
    class NotHttps : SolanaPayException() {
        override val message: String
            get() = ""
    }
    
    class NotSolanaLink : SolanaPayException() {
        override val message: String
            get() = ""
    }
    
    class NotWhatWasShown : SolanaPayException() {
        override val message: String
            get() = ""
    }
    
    class PriorityFeeTooHigh(
        val `lamports`: kotlin.ULong, 
        val `cap`: kotlin.ULong) : SolanaPayException() {
        /**
         * Both fields are ULong, and the template prints them as unsigned values, so a lamports of
         * 5000 with a cap of 1000 reads lamports=5000, cap=1000.
         */
        override val message: String
            get() = "lamports=${ `lamports` }, cap=${ `cap` }"
    }
    
    class TransferRequest : SolanaPayException() {
        override val message: String
            get() = ""
    }
    
    class UnreadableHost : SolanaPayException() {
        override val message: String
            get() = ""
    }
    
    class WrongSignature : SolanaPayException() {
        override val message: String
            get() = ""
    }

    

    /**
     * The companion implements the error handler, so the bare type name can be passed wherever a
     * UniffiRustCallStatusErrorHandler is expected, as SigningKey passes KeyException. Decoding
     * the buffer is left to FfiConverterTypeSolanaPayException.
     */
    public companion object ErrorHandler : UniffiRustCallStatusErrorHandler<SolanaPayException> {
        override fun lift(error_buf: RustBuffer.ByValue): SolanaPayException = FfiConverterTypeSolanaPayException.lift(error_buf)
    }
}
