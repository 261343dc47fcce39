/*
 * Sealed exception with five cases that carry no fields. Each case's message getter returns an
 * empty string, so callers can tell the cases apart only by their class, never by their text. The
 * ErrorHandler companion is typed to this class and lifts an error buffer into a case through
 * FfiConverterTypeOpaqueError, taken by that name.
 */
package raltevio.wallet.ffi

public sealed class OpaqueException: kotlin.Exception() {
    
    public class AlreadyFinished : OpaqueException() {
        override val message
            get() = ""
    }
    
    public class EmptyPassword : OpaqueException() {
        override val message
            get() = ""
    }
    
    public class LoginFailed : OpaqueException() {
        override val message
            get() = ""
    }
    
    public class MalformedMessage : OpaqueException() {
        override val message
            get() = ""
    }
    
    public class RegistrationFailed : OpaqueException() {
        override val message
            get() = ""
    }
    
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<OpaqueException> {
        override fun lift(error_buf: RustBuffer.ByValue): OpaqueException = FfiConverterTypeOpaqueError.lift(error_buf)
    }
}
