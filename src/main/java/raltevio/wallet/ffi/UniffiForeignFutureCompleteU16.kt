/*
 * JNA callback that takes callbackData and a by-value UniffiForeignFutureResultU16 struct.
 */
package raltevio.wallet.ffi

internal fun interface UniffiForeignFutureCompleteU16 : com.sun.jna.Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureResultU16.UniffiByValue)
}
