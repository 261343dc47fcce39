package raltevio.wallet.signer

interface TextSigner {
    val address: String

    /** Whether an approval goes to a device. */
    val hardware: Boolean

    /**
     * The returned format tells a verifier whether a prefix was signed.
     */
    fun signText(text: String): TextSignature
}
