package raltevio.wallet.signer

import java.io.IOException

import raltevio.wallet.ffi.SignerSignature

/**
 * Signing may throw IOException, so callers must handle a failed signature.
 */
interface TransactionSigner {
    val address: String

    /** Whether an approval goes to a device. */
    val hardware: Boolean

    /** `MessageV0` bytes in, signature out. */
    @Throws(IOException::class)
    fun signTransactionMessage(message: ByteArray): SignerSignature
}
