package raltevio.wallet.signer

/** A signature over a text, and the format it was made in. */
class TextSignature(val signature: ByteArray, val format: Format) {
    /** How the bytes are prefixed; [wire] names the format, if it has a name. */
    enum class Format(val wire: String?) {
        /** The signature over the message itself, without any prefix. */
        BARE(null),

        /** The off-chain message format. */
        OFFCHAIN("offchain"),
    }
}
