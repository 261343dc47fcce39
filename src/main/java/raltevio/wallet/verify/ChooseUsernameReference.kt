package raltevio.wallet.verify

// Forwards a chosen username to the controller.
internal class ChooseUsernameReference(
    private val controller: VerifyController,
) : (String) -> Unit {
    /**
     * Passes the username through unchanged; no checking happens here.
     */
    override fun invoke(username: String) = controller.chooseUsername(username)
}
