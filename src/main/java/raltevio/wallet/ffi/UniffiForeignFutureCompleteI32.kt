/*
 * JNA callback that receives callbackData and a struct holding an Int result and call status.
 */
package raltevio.wallet.ffi

internal fun interface UniffiForeignFutureCompleteI32 : com.sun.jna.Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureResultI32.UniffiByValue)
}
