package raltevio.wallet.ffi

/**
 * Anything a card can fail on.
 */
sealed class CardException: Exception() {
    
    /**
     * A field does not parse as an address; `reason` says why.
     */
    class BadAddress(
        val `what`: kotlin.String, 
        val `reason`: kotlin.String
    ) : CardException() {
        /**
         * The message carries the field name and the parse reason together.
         */
        override val message
            get() = "what=${ `what` }, reason=${ `reason` }"
    }
    
    /**
     * The key is not an authority of the identity.
     */
    class KeyNotAnAuthority(
        val `identity`: kotlin.String, 
        val `key`: kotlin.String
    ) : CardException() {
        override val message
            get() = "identity=${ `identity` }, key=${ `key` }"
    }
    
    /**
     * The link names nothing.
     */
    class LinkNamesNothing(
    ) : CardException() {
        /**
         * No fields, so the message is an empty string rather than null.
         */
        override val message
            get() = ""
    }
    
    /**
     * The data does not carry the expected discriminator.
     */
    class WrongDiscriminator(
        val `what`: kotlin.String
    ) : CardException() {
        override val message
            get() = "what=${ `what` }"
    }
    
    /**
     * The rotation tier is not a known one.
     */
    class UnknownRotationTier(
        val `tier`: kotlin.UByte
    ) : CardException() {
        /**
         * UByte prints unsigned, from 0 to 255, never negative.
         */
        override val message
            get() = "tier=${ `tier` }"
    }
    
    /**
     * The data is shorter than expected.
     */
    class TooShort(
        val `what`: kotlin.String, 
        val `expected`: kotlin.UInt, 
        val `length`: kotlin.UInt
    ) : CardException() {
        /**
         * Prints both sizes, e.g. "what=x, expected=8, length=3" when 3 of 8 bytes arrived.
         */
        override val message
            get() = "what=${ `what` }, expected=${ `expected` }, length=${ `length` }"
    }
    
    /**
     * Something could not be derived.
     */
    class Underivable(
        val `reason`: kotlin.String
    ) : CardException() {
        override val message
            get() = "reason=${ `reason` }"
    }
    
    /**
     * An account has the wrong owner.
     */
    class WrongOwner(
        val `what`: kotlin.String, 
        val `owner`: kotlin.String
    ) : CardException() {
        override val message
            get() = "what=${ `what` }, owner=${ `owner` }"
    }
    

    /**
     * Lets the FFI call path rebuild this error from a failed call's error buffer through
     * FfiConverterTypeCardError.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CardException> {
        override fun lift(error_buf: RustBuffer.ByValue): CardException = FfiConverterTypeCardError.lift(error_buf)
    }
}
