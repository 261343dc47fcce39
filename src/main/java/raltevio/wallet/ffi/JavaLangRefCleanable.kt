package raltevio.wallet.ffi

/**
 * A java.lang.ref.Cleaner registration seen as a [UniffiCleaner.Cleanable].
 */
internal class JavaLangRefCleanable(
    val cleanable: java.lang.ref.Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
