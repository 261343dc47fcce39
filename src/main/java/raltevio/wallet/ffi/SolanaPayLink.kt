package raltevio.wallet.ffi

/**
 * A Solana Pay request: the link and the host it came from.
 */
public data class SolanaPayLink (
    /**
     * The whole `solana:` link.
     */
    var `link`: kotlin.String, 
    /**
     * The host the link came from.
     */
    var `host`: kotlin.String, 
) {
    /**
     * Fields are vars; edit a copy() to keep the original intact.
     */
    companion object
}
