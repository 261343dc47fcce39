package raltevio.wallet.ffi

/** Registers a clean-up task for an object and returns a [Cleanable] handle for it. */
fun interface UniffiCleaner {
    fun register(value: Any, cleanUpTask: Runnable): Cleanable

    fun interface Cleanable {
        fun clean()
    }

    /**
     * Empty companion object lets other files attach factory extensions here.
     */
    companion object
}
