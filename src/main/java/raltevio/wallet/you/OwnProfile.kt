package raltevio.wallet.you

/** The user's own profile; each amount is null when it has not been read. */
data class OwnProfile internal constructor(
    val username: String?,
    val bio: String,
    val walletBonn: ULong?,
    val purseBonn: ULong?,
    val estimatedPayout: ULong?,
    val hasStudio: Boolean,
)
