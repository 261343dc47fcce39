package raltevio.wallet.signer

import raltevio.wallet.ffi.SignerSignature
import raltevio.wallet.ffi.SigningKey

/** Signs with a key held in this app's memory. */
class SoftwareSigner(private val key: SigningKey) : AccountSigner {
    override val address: String get() = key.publicKey()

    /** `MessageV0` bytes in, signature out. */
    override fun signTransactionMessage(message: ByteArray): SignerSignature =
        key.signTransactionMessage(message)

    /** Signs the UTF-8 bytes of the text, with no prefix. */
    override fun signText(text: String): TextSignature =
        TextSignature(signature = key.signMessage(text.toByteArray(Charsets.UTF_8)), format = TextSignature.Format.BARE)

    /**
     * This is always false, because signing happens in this process.
     */
    override val hardware: Boolean get() = false
}
