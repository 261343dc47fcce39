package raltevio.wallet.verify

/**
 * A donation was refused, and why.
 *
 * The reason is carried so that the wallet can tell, for instance, [Kind.NOT_YOURS]
 * from [Kind.TOO_LATE] and act on the difference.
 */
class DonationRefused(
    val kind: Kind,
    cause: Throwable? = null,
) : Exception("donation refused (${kind.name.lowercase()})", cause) {

    /**
     * The message uses the lowercased name, so NOT_YOURS reads "donation refused (not_yours)".
     */
    enum class Kind {
        /** The consent statement is outdated. */
        OUTDATED,

        /** Not your consent. */
        NOT_YOURS,

        /** Gone, before it could be answered. */
        TOO_LATE,

        /** The service could not be reached or failed. */
        UNAVAILABLE,
    }
}
