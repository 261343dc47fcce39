package raltevio.wallet.verify

/**
 * What the verifier made of the burst.
 */
sealed interface Completion {
    /** The check was processed. */
    data class Processed(val ready: Boolean, val returnTo: String?, val donationPrompt: Boolean = false) : Completion

    /** Enrolment completed. */
    data class Enrolment(
        val enrolmentToken: String,
        val known: Boolean,
        val walletAddress: String?,
        val identityAddress: String?,
        val donationPrompt: Boolean = false,
    ) : Completion

    /** A signup capture was accepted, with the captures so far and the number needed. */
    data class SignupCapture(
        val signupId: String,
        val captures: Int,
        val capturesNeeded: Int,
    ) : Completion
}
