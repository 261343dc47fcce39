package raltevio.wallet.ffi

/**
 * Client registration start output exposed across FFI.
 */
data class RegistrationStart (
    var `request`: kotlin.ByteArray, 
    var `registration`: PasswordRegistration
) : Disposable {
    /**
     * Passes the request bytes and the pending registration to Disposable.destroy in a single
     * call.
     */
    override fun destroy() {
        Disposable.destroy(
            this.`request`, 
            this.`registration`
        )
    }
    companion object
}
