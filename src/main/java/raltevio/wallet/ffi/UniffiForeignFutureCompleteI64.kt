/*
 * JNA callback that receives callbackData and a struct holding a Long result and call status.
 */
package raltevio.wallet.ffi

internal fun interface UniffiForeignFutureCompleteI64 : com.sun.jna.Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureResultI64.UniffiByValue)
}
