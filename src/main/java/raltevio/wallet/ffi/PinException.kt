package raltevio.wallet.ffi

/**
 * The errors a PIN operation can raise.
 */
public sealed class PinException: Exception() {
        // Each variant is a nested class
    /**
     * The PIN was wrong.
     */
    public class WrongPin(
        ) : PinException() {
        /**
         * The message is the empty string, never null; only the variant type tells the cause.
         */
        override val message
            get() = ""
    }
    
    /**
     * Randomness could not be obtained.
     */
    public class Randomness(
        
    ) : PinException() {
        override val message
            get() = ""
    }
    
    /**
     * The PIN is shorter than the minimum.
     */
    public class TooShort(
        public val `length`: kotlin.UInt, 
        public val `minimum`: kotlin.UInt) : PinException() {
        /**
         * Reads e.g. "length=3, minimum=4" for a three-character PIN against a minimum of four.
         */
        override val message
            get() = "length=${ `length` }, minimum=${ `minimum` }"
    }
    
    /**
     * The requested cost was refused.
     */
    public class BadCost(
        public val `reason`: kotlin.String) : PinException() {
        override val message
            get() = "reason=${ `reason` }"
    }
    
    /**
     * The stored bytes are not a PIN blob this build knows.
     */
    public class NotAPinBlob(
        public val `reason`: kotlin.String) : PinException() {
        override val message
            get() = "reason=${ `reason` }"
    }
    
    /**
     * A PIN blob carried a salt of the wrong length.
     */
    public class WrongSaltLength(
        public val `length`: kotlin.UInt, 
        public val `expected`: kotlin.UInt) : PinException() {
        /**
         * Both lengths are kept so the message shows the mismatch, e.g. "length=8, expected=16".
         */
        override val message
            get() = "length=${ `length` }, expected=${ `expected` }"
    }
    
    /**
     * A sealed-key record could not be read.
     */
    public class NotASealedKey(
        public val `reason`: kotlin.String) : PinException() {
        override val message
            get() = "reason=${ `reason` }"
    }
    
    /**
     * Turns the error buffer of a failed Rust call into the matching PinException variant; the
     * converter picks which one.
     */
    public companion object ErrorHandler : UniffiRustCallStatusErrorHandler<PinException> {
        override fun lift(error_buf: RustBuffer.ByValue): PinException = FfiConverterTypePinError.lift(error_buf)
    }

}
