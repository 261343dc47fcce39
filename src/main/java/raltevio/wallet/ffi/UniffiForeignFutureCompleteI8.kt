/*
 * JNA callback that takes callbackData and a by-value UniffiForeignFutureResultI8 struct.
 */
package raltevio.wallet.ffi

internal fun interface UniffiForeignFutureCompleteI8 : com.sun.jna.Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureResultI8.UniffiByValue)
}
