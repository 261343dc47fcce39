/*
 * Sealed set of key errors with one nested subclass per case, so a when over KeyException can be
 * exhaustive. Cases that hold a field build their message as name=value, and cases without a field
 * report an empty message. The companion ErrorHandler turns the error buffer from a failed native
 * call into one of these cases.
 */
package raltevio.wallet.ffi

/**
 * Key-storage and key-derivation failures.
 */
@Suppress("UNUSED_PARAMETER")
sealed class KeyException: kotlin.Exception() {
    
    // Each variant is a nested class
    class BadChecksum(
        ) : KeyException() {
        /**
         * This case has no field, so message is an empty string rather than null; tell such cases
         * apart by class, not by text.
         */
        override val message
            get() = ""
    }
    
    class PhraseAlreadyRevealed(
        ) : KeyException() {
        override val message
            get() = ""
    }
    
    class Randomness(
        ) : KeyException() {
        override val message
            get() = ""
    }
    
    class WrongWordCount(
        val `count`: kotlin.UInt) : KeyException() {
        /**
         * message is a getter, so it is rebuilt on each access; for example,
         * WrongWordCount(13u).message gives "count=13".
         */
        override val message
            get() = "count=${ `count` }"
    }
    
    class UnknownWord(
        val `position`: kotlin.UInt) : KeyException() {
        override val message
            get() = "position=${ `position` }"
    }
    
    class AccountOutOfRange(
        val `account`: kotlin.UInt) : KeyException() {
        override val message
            get() = "account=${ `account` }"
    }
    
    /**
     * reason is free text copied into the message as it stands; for example,
     * NotASealedKey("x").message gives "reason=x".
     */
    class NotASealedKey(
        val `reason`: kotlin.String) : KeyException() {
        override val message
            get() = "reason=${ `reason` }"
    }
    
    class WrongWrappingKeyLength(
        val `length`: kotlin.UInt) : KeyException() {
        override val message
            get() = "length=${ `length` }"
    }
    
    class WrongWrappingKey(
        ) : KeyException() {
        override val message
            get() = ""
    }
    
    class NotASigner(
        val `signer`: kotlin.String) : KeyException() {
        override val message
            get() = "signer=${ `signer` }"
    }
    
    class MessageIsATransaction(
        ) : KeyException() {
        override val message
            get() = ""
    }
    
    class NotATransactionMessage(
        val `reason`: kotlin.String) : KeyException() {
        override val message
            get() = "reason=${ `reason` }"
    }
    
    /**
     * This case has the same shape as NotATransactionMessage, so only the class separates the two.
     */
    class NotAPageMessage(
        val `reason`: kotlin.String) : KeyException() {
        override val message
            get() = "reason=${ `reason` }"
    }
    

    /**
     * Because ErrorHandler is the companion, the bare name KeyException can be passed wherever a
     * UniffiRustCallStatusErrorHandler<KeyException> is expected.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<KeyException> {
        /**
         * Decoding is left entirely to FfiConverterTypeKeyError, so the case returned is whatever
         * that converter reads from error_buf.
         */
        override fun lift(error_buf: RustBuffer.ByValue): KeyException = FfiConverterTypeKeyError.lift(error_buf)
    }
}
