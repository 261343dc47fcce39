package raltevio.wallet.ffi

/**
 * A password envelope could not be sealed or opened.
 */
sealed class EnvelopeException: Exception() {

    /**
     * The envelope or one of its parts could not be read; `reason` says which.
     */
    class Malformed(
    val `reason`: kotlin.String
    ) : EnvelopeException() {
        override val message
            get() = "reason=${ `reason` }"
    }

    /**
     * The envelope was sealed under a version these bindings do not open.
     */
    class UnsupportedVersion(
    ) : EnvelopeException() {
        override val message
            get() = ""
    }

    /**
     * The export key does not open the envelope: another password.
     */
    class WrongKey(
    ) : EnvelopeException() {
        override val message
            get() = ""
    }

    /**
     * The envelope opened, but the key inside does not match the envelope.
     */
    class InconsistentKey(
    ) : EnvelopeException() {
        override val message
            get() = ""
    }

    /**
     * The identity address given is not one.
     */
    class BadIdentity(
    ) : EnvelopeException() {
        override val message
            get() = ""
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<EnvelopeException> {
        override fun lift(error_buf: RustBuffer.ByValue): EnvelopeException = FfiConverterTypeEnvelopeError.lift(error_buf)
    }
}
