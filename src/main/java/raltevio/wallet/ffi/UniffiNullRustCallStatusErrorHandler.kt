package raltevio.wallet.ffi

/**
 * The handler of calls that declare no error: a declared error there is itself unexpected. The
 * buffer is still freed, since it belongs to Kotlin.
 */
object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
