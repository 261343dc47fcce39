package raltevio.wallet.verify

/** The password envelope sent with a recovery. */
data class RecoveryEnvelope(
    val blob: String,
    val wrap: String,
    val kdfAlg: String,
    val kdfSalt: String,
    val kdfInfo: String,
    val kdfVersion: Int,
    val envelopeVersion: Int,
)
