/*
 * Immutable data record; refreshFeeBonn defaults to zero and sessionCookie to null.
 */
package raltevio.wallet.verify

data class EnrolledPass(
    val attestationTx: String,
    val walletAddress: String,
    val identityAddress: String,
    val refreshFeeBonn: Long = 0,
    val sessionCookie: String? = null,
)
