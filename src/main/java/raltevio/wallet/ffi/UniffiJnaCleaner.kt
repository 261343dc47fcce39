package raltevio.wallet.ffi

/**
 * The cleaner for runtimes without java.lang.ref.Cleaner, built on JNA's own.
 */
internal class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = com.sun.jna.internal.Cleaner.getCleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable {
        val cleanable = cleaner.register(value, cleanUpTask)
        return UniffiCleaner.Cleanable { cleanable.clean() }
    }
}
