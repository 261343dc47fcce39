/*
 * JNA callback that takes callbackData and a by-value UniffiForeignFutureResultU8 struct.
 */
package raltevio.wallet.ffi

internal fun interface UniffiForeignFutureCompleteU8 : com.sun.jna.Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureResultU8.UniffiByValue)
}
