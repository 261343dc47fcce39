package raltevio.wallet.platform

/** A recognised `/verify` deep link. */
data class VerifyHandoff(
    /** A platform-local path or null. */
    val returnTo: String?,
    /** The action the check is for. */
    val purpose: CheckPurpose = CheckPurpose.VERIFY,
)
