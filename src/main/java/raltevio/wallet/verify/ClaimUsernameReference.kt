package raltevio.wallet.verify

// Forwards a claimed username to the controller.
internal class ClaimUsernameReference(
    private val controller: VerifyController,
) : (String) -> Unit {
    /**
     * Passes the username through unchanged; no checking happens here.
     */
    override fun invoke(username: String) = controller.claimUsername(username)
}
