/*
 * Reports a pass's expiry, when it was verified, its uniqueHuman and valid flags, and its
 * secondsRemaining.
 */
package raltevio.wallet.ffi

data class VerifiedPass (
    var expiry: Long,
    var verifiedAt: Long,
    var uniqueHuman: Boolean,
    var valid: Boolean,
    var secondsRemaining: Long
) {
    companion object
}
