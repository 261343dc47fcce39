package raltevio.wallet.platform

/**
 * One question: is the page signed in AS THE SAME wallet this app holds?
 */
object SessionAgreement {
    fun compare(
        appKey: String,
        appIdentity: String?,
        appIdentityKnown: Boolean,
        page: PageSession?,
    ): Agreement =
        when (page) {
            null -> Agreement.UNKNOWN
            PageSession.SignedOut -> Agreement.SIGNED_OUT
            is PageSession.SignedIn ->
                when {
                    // A matching wallet key is SAME even while the identity is unknown. Identity
                    // is consulted only once it is known; before that a mismatch is UNKNOWN, not
                    // DIFFERENT.
                    page.wallet == appKey -> Agreement.SAME
                    !appIdentityKnown -> Agreement.UNKNOWN
                    page.identity != null && page.identity == appIdentity -> Agreement.SAME
                    else -> Agreement.DIFFERENT
                }
        }
}
