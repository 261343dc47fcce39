package raltevio.wallet.verify

/**
 * The cosigned pass that comes back from a successful refresh, together with the
 * anchored record.
 *
 * [walletAddress] is the address the record was anchored for: compare it against the
 * wallet's own address before keeping the refreshed pass.
 */
data class CosignedPass(

    val attestationTx: String,
    val walletAddress: String,
    val refreshFeeBonn: Long,

    val sessionCookie: String?,
)
