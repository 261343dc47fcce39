/*
 * JNA callback that receives callbackData and a struct holding a Short result and call status.
 */
package raltevio.wallet.ffi

internal fun interface UniffiForeignFutureCompleteI16 : com.sun.jna.Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureResultI16.UniffiByValue)
}
