package raltevio.wallet.ffi

// Called to complete a foreign future with its result.
internal fun interface UniffiForeignFutureCompleteF32 : com.sun.jna.Callback {
    /**
     * The Float result struct is passed by value, so JNA copies it into the call.
     */
    fun callback(callbackData: Long, result: UniffiForeignFutureResultF32.UniffiByValue)
}
