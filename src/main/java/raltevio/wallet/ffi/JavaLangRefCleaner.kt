/*
 * Adapts the JDK java.lang.ref.Cleaner to UniffiCleaner, wrapping each registration's Cleanable as
 * a JavaLangRefCleanable.
 */
package raltevio.wallet.ffi

internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = java.lang.ref.Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
