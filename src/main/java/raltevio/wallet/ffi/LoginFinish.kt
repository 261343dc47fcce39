package raltevio.wallet.ffi

/**
 * Result of finishing a password login: the finalization message and the export key.
 */
data class LoginFinish (
    var `finalization`: ByteArray,
    var `exportKey`: ExportKey
) : Disposable {
    /**
     * Disposes both fields in one call. Call it only once neither field is needed.
     */
    override fun destroy() {
        Disposable.destroy(
            this.`finalization`,
            this.`exportKey`
        )
    }

    companion object
}
