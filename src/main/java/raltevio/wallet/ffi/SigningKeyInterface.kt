package raltevio.wallet.ffi

/**
 * The wallet signing key as seen from Kotlin.
 */
public interface SigningKeyInterface {
    
    /**
     * Returns the public key.
     */
    fun `publicKey`(): kotlin.String
    
    /**
     * Wraps the key into an opaque blob under the given wrapping key.
     */
    fun `seal`(`wrappingKey`: kotlin.ByteArray): kotlin.ByteArray
    
    /**
     * Signs a raw message.
     */
    fun `signMessage`(`message`: kotlin.ByteArray): kotlin.ByteArray
    
    /**
     * Signs a page message.
     */
    fun `signPageMessage`(`message`: kotlin.ByteArray): kotlin.ByteArray
    
    /**
     * Signs Solana transaction message bytes.
     */
    fun `signTransactionMessage`(`message`: kotlin.ByteArray): SignerSignature
    
    /**
     * The empty companion lets callers declare extension functions on
     * SigningKeyInterface.Companion.
     */
    companion object
    
}
