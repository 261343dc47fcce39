package raltevio.wallet.ffi

/**
 * Turns the error buffer of a call that failed with a declared error into that error's exception.
 * Each error type's companion is its own handler.
 */
interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}
