/*
 * JNA callback that takes callbackData and a by-value UniffiForeignFutureResultU64 struct.
 */
package raltevio.wallet.ffi

internal fun interface UniffiForeignFutureCompleteU64 : com.sun.jna.Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureResultU64.UniffiByValue)
}
