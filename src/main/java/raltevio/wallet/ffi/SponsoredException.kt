/*
 * Sealed exception with two cases, BadAddress and NotWhatWasAsked, whose overridden message
 * getters format their fields as key=value text, such as what=a, reason=b; the ErrorHandler
 * companion lifts an error buffer through FfiConverterTypeSponsoredException.
 */
package raltevio.wallet.ffi

sealed class SponsoredException : kotlin.Exception() {

        
        class BadAddress(
            val `what`: kotlin.String, 
            val `reason`: kotlin.String
        ) : SponsoredException() {
            override val message
                get() = "what=${ `what` }, reason=${ `reason` }"
        }
        
        
        class NotWhatWasAsked(
            val `reason`: kotlin.String
        ) : SponsoredException() {
            override val message
                get() = "reason=${ `reason` }"
        }
        

    
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<SponsoredException> {
        override fun lift(error_buf: RustBuffer.ByValue): SponsoredException = FfiConverterTypeSponsoredException.lift(error_buf)
    }

    
}
