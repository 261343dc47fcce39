package raltevio.wallet.verify

/** Where donation lives on the issuer, under `/verification/`. */
internal object DonationPaths {

    /**
     * Unlike check, this route carries no session id.
     */
    const val STATUS = "/verification/donation"

    // The donation route for one biometric session.
    fun check(sessionId: String) = "/verification/biometric/sessions/$sessionId/donation"
}
