package raltevio.wallet.ffi

// Called by the native side when a polled future can make progress.
internal fun interface UniffiRustFutureContinuationCallback : com.sun.jna.Callback {
    fun callback(data: Long, pollResult: Byte)
}
