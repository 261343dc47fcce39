package raltevio.wallet.ffi

/**
 * A program-derived address could not be derived.
 */
sealed class DerivationException: Exception() {

    /**
     * The program id is not an address; `reason` says why.
     */
    class BadProgramId(
    val `reason`: kotlin.String
    ) : DerivationException() {
        override val message
            get() = "reason=${ `reason` }"
    }

    /**
     * More seeds than a derivation takes; `count` is how many were given.
     */
    class TooManySeeds(
    val `count`: kotlin.UInt
    ) : DerivationException() {
        override val message
            get() = "count=${ `count` }"
    }

    /**
     * The seed at `index` is `length` bytes, longer than a seed may be.
     */
    class SeedTooLong(
    val `index`: kotlin.UInt,
    val `length`: kotlin.UInt
    ) : DerivationException() {
        override val message
            get() = "index=${ `index` }, length=${ `length` }"
    }

    /**
     * No bump gives an address off the curve.
     */
    class NoBumpFound(
    ) : DerivationException() {
        override val message
            get() = ""
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<DerivationException> {
        override fun lift(error_buf: RustBuffer.ByValue): DerivationException = FfiConverterTypeDerivationError.lift(error_buf)
    }
}
