package raltevio.wallet.ffi

/**
 * A value that holds native objects and releases them in [destroy].
 */
interface Disposable {
    fun destroy()

    companion object {
        // Destroys every argument that holds native objects; plain values such as bytes are skipped.
        fun destroy(vararg args: Any?) {
            for (arg in args) {
                when (arg) {
                    is Disposable -> arg.destroy()
                    is Iterable<*> -> arg.forEach { destroy(it) }
                    is Map<*, *> -> arg.values.forEach { destroy(it) }
                }
            }
        }
    }
}
