/*
 * JNA callback that takes callbackData and a by-value UniffiForeignFutureResultRustBuffer struct.
 */
package raltevio.wallet.ffi

internal fun interface UniffiForeignFutureCompleteRustBuffer : com.sun.jna.Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureResultRustBuffer.UniffiByValue)
}
