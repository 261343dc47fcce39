package raltevio.wallet.ffi

/**
 * Client registration finish output exposed across FFI.
 */
data class RegistrationFinish (
    var `upload`: kotlin.ByteArray, 
    var `exportKey`: ExportKey
) : Disposable {
    /**
     * Passes the upload bytes and the export key to Disposable.destroy in a single call.
     */
    override fun destroy() {
        Disposable.destroy(
            this.`upload`, 
            this.`exportKey`
        )
    }
    companion object
}
