package raltevio.wallet.ffi

// Called when a foreign future is dropped; receives the future's handle.
internal fun interface UniffiForeignFutureDroppedCallback : com.sun.jna.Callback {
    /**
     * Receives only the handle, with no result or status alongside it.
     */
    fun callback(handle: Long)
    
}
