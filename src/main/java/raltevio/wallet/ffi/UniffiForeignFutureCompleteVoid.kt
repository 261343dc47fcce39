/*
 * JNA callback that takes callbackData and a by-value UniffiForeignFutureResultVoid struct.
 */
package raltevio.wallet.ffi

internal fun interface UniffiForeignFutureCompleteVoid : com.sun.jna.Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureResultVoid.UniffiByValue)
}
