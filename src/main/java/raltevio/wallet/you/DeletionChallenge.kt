package raltevio.wallet.you

/**
 * A challenge for deleting a profile: the statement to sign and the nonce
 * to hand back, plus the identity and username being erased.
 */
data class DeletionChallenge(
    val nonce: String,
    val identity: String,
    val username: String?,
    val statement: String
)
