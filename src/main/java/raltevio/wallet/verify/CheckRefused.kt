package raltevio.wallet.verify

/**
 * The verifier refused the check. [kind] names the refusal; [reason] is the verifier's
 * explanation, if any.
 */
class CheckRefused(
    val kind: Kind,
    val reason: String?,
    cause: Throwable? = null,
) : Exception(
    "the check did not pass (${kind.name.lowercase()})",
    cause,
) {
    /**
     * The exception message carries the lowercased name, such as "recovery_required".
     */
    enum class Kind { DUPLICATE, FAILED, UNUSABLE, RECOVERY_REQUIRED }
}
