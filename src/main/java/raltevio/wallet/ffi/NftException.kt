/*
 * Sealed exception with two cases, each building its message from its string fields as key=value
 * pairs. The ErrorHandler companion rebuilds the matching case from an error buffer through
 * FfiConverterTypeNftException.
 */
package raltevio.wallet.ffi

public sealed class NftException: kotlin.Exception() {
    
    public class BadAddress(val `what`: kotlin.String, val `reason`: kotlin.String) : NftException() {
        override val message
            get() = "what=${ `what` }, reason=${ `reason` }"
    }
    
    public class Unreadable(val `reason`: kotlin.String) : NftException() {
        override val message
            get() = "reason=${ `reason` }"
    }
    
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<NftException> {
        override fun lift(error_buf: RustBuffer.ByValue): NftException = FfiConverterTypeNftException.lift(error_buf)
    }
}
