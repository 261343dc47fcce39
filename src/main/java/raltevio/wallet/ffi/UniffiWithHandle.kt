package raltevio.wallet.ffi

/**
 * Marks the constructor of an object class that wraps a handle the native library handed out.
 */
public object UniffiWithHandle
