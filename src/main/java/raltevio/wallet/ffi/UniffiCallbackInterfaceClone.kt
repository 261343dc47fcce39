package raltevio.wallet.ffi

// The ForeignCallback that's passed to Rust
internal fun interface UniffiCallbackInterfaceClone : com.sun.jna.Callback {
    /**
     * Takes and returns a Long handle, which JNA maps to a 64-bit native integer.
     */
    fun callback(handle: Long): Long
}
