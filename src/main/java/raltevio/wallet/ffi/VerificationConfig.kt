/*
 * Groups verification settings: three String fields and three Long timing limits that are passed
 * around together.
 */
package raltevio.wallet.ffi

data class VerificationConfig (
    var sasProgram: String,
    var sasSchema: String,
    var verificationAuthority: String,
    var verificationValiditySeconds: Long,
    var rotationFastDelay: Long,
    var juryMaxAgeSeconds: Long
) {
    companion object
}
