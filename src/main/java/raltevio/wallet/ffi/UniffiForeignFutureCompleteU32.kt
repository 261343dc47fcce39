/*
 * JNA callback that takes callbackData and a by-value UniffiForeignFutureResultU32 struct.
 */
package raltevio.wallet.ffi

internal fun interface UniffiForeignFutureCompleteU32 : com.sun.jna.Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureResultU32.UniffiByValue)
}
