/*
 * Seven sealed exception cases, all but BadAddress carrying a single reason, owner or length
 * field, which the overridden message getters render as key=value text. The base is created
 * without a message, so only those getters supply it. The ErrorHandler companion delegates
 * error-buffer lifting to FfiConverterTypeSwapException.
 */
package raltevio.wallet.ffi

sealed class SwapException : kotlin.Exception() {

        
        class BadAddress(
            val `what`: kotlin.String, 
            val `reason`: kotlin.String
        ) : SwapException() {
            override val message
                get() = "what=${ `what` }, reason=${ `reason` }"
        }
        
        
        class EmptyLookupTable(
            val `reason`: kotlin.String
        ) : SwapException() {
            override val message
                get() = "reason=${ `reason` }"
        }
        
        
        class NotALookupTable(
            val `owner`: kotlin.String
        ) : SwapException() {
            override val message
                get() = "owner=${ `owner` }"
        }
        
        
        class NotTheSwapPlanned(
            val `reason`: kotlin.String
        ) : SwapException() {
            override val message
                get() = "reason=${ `reason` }"
        }
        
        
        /**
         * This is the only case keyed by a number rather than text; length=45 prints as length=45.
         */
        class RaggedLookupTable(
            val `length`: kotlin.UInt
        ) : SwapException() {
            override val message
                get() = "length=${ `length` }"
        }
        
        
        class Underivable(
            val `reason`: kotlin.String
        ) : SwapException() {
            override val message
                get() = "reason=${ `reason` }"
        }
        
        
        class Unmeasurable(
            val `reason`: kotlin.String
        ) : SwapException() {
            override val message
                get() = "reason=${ `reason` }"
        }
        

    
    /**
     * lift hands the whole buffer to FfiConverterTypeSwapException and returns its result
     * unchanged, so no case is built here.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<SwapException> {
        override fun lift(error_buf: RustBuffer.ByValue): SwapException = FfiConverterTypeSwapException.lift(error_buf)
    }

    
}
