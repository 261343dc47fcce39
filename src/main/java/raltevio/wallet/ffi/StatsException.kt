/*
 * Nine exception cases share one sealed base, and each carries the fields that describe the failed
 * check. An overridden message getter renders those fields as comma-separated key=value text. The
 * base Exception is built with no message or cause, so these getters are the only source of
 * message text and are recomputed on every read. The ErrorHandler companion turns an error buffer
 * into one of these cases by delegating to FfiConverterTypeStatsException.
 */
package raltevio.wallet.ffi

/**
 * A precondition on a read-state input did not hold.
 */
sealed class StatsException : kotlin.Exception() {

        
        class BadAddress(
            val `what`: kotlin.String, 
            val `reason`: kotlin.String
        ) : StatsException() {
            override val message
                get() = "what=${ `what` }, reason=${ `reason` }"
        }
        
        
        /**
         * Unlike most cases, this one has no what field; its message names only field and subject.
         */
        class NotThisVerifiedPass(
            val `field`: kotlin.String, 
            val `subject`: kotlin.String
        ) : StatsException() {
            override val message
                get() = "field=${ `field` }, subject=${ `subject` }"
        }
        
        
        /**
         * expected and length are unsigned, so what="header", expected=32, length=31 prints as
         * what=header, expected=32, length=31.
         */
        class TooShort(
            val `what`: kotlin.String, 
            val `expected`: kotlin.UInt, 
            val `length`: kotlin.UInt
        ) : StatsException() {
            override val message
                get() = "what=${ `what` }, expected=${ `expected` }, length=${ `length` }"
        }
        
        
        class Underivable(
            val `reason`: kotlin.String
        ) : StatsException() {
            override val message
                get() = "reason=${ `reason` }"
        }
        
        
        /**
         * found is a UByte, so a byte 0xFF prints as found=255 rather than -1.
         */
        class UnknownLayoutVersion(
            val `found`: kotlin.UByte
        ) : StatsException() {
            override val message
                get() = "found=${ `found` }"
        }
        
        
        class WrongDiscriminator(
            val `what`: kotlin.String
        ) : StatsException() {
            override val message
                get() = "what=${ `what` }"
        }
        
        
        class WrongOwner(
            val `what`: kotlin.String, 
            val `owner`: kotlin.String
        ) : StatsException() {
            override val message
                get() = "what=${ `what` }, owner=${ `owner` }"
        }
        
        
        class WrongPlanet(
            val `what`: kotlin.String, 
            val `found`: kotlin.UInt, 
            val `expected`: kotlin.UInt
        ) : StatsException() {
            override val message
                get() = "what=${ `what` }, found=${ `found` }, expected=${ `expected` }"
        }
        
        
        class WrongSubject(
            val `what`: kotlin.String, 
            val `found`: kotlin.String, 
            val `expected`: kotlin.String
        ) : StatsException() {
            override val message
                get() = "what=${ `what` }, found=${ `found` }, expected=${ `expected` }"
        }
        

    
    /**
     * Because this companion object implements the handler interface, the class name
     * StatsException can be passed wherever a UniffiRustCallStatusErrorHandler<StatsException> is
     * expected.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<StatsException> {
        override fun lift(error_buf: RustBuffer.ByValue): StatsException = FfiConverterTypeStatsException.lift(error_buf)
    }

    
}
