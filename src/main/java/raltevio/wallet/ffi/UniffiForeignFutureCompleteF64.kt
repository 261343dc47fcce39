/*
 * JNA callback that receives callbackData and a struct holding a Double result and call status.
 */
package raltevio.wallet.ffi

internal fun interface UniffiForeignFutureCompleteF64 : com.sun.jna.Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureResultF64.UniffiByValue)
}
