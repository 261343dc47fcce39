package raltevio.wallet.ffi

/**
 * Result of starting a password login: the request to send and the login state to finish with.
 */
data class LoginStart (
    var `request`: ByteArray,
    var `login`: PasswordLogin
) : Disposable {
    /**
     * Disposes the request and login state together. Call it only after the login has been
     * finished.
     */
    override fun destroy() {
        Disposable.destroy(
            this.`request`,
            this.`login`
        )
    }

    companion object
}
