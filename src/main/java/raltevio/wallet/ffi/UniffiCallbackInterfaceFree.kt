/*
 * JNA callback that takes one Long handle and returns no value.
 */
package raltevio.wallet.ffi

internal fun interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    fun callback(handle: Long)
    
}
