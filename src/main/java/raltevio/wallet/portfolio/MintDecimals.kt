package raltevio.wallet.portfolio

import java.io.IOException

import raltevio.wallet.ffi.PortfolioException
import raltevio.wallet.ffi.parseMint

/**
 * The `mint → decimals` resolver. Two implementations: [onChain] (backed by the live RPC) and [known] (an in-memory
 * table over the well-known mints this wallet already names).
 */
fun interface MintDecimals {
    /** The mint's decimal exponent, or null when it cannot be resolved. */
    @Throws(IOException::class)
    fun decimalsOf(mint: String): Int?

    companion object {
        /** $BONN's decimal exponent. */
        private const val BONN_DECIMALS = 6

        /** The decimals of the well-known mints this wallet references, resolvable WITHOUT an RPC round-trip. */
        fun known(mint: String): Int? = when (mint) {
            Endpoints.WSOL_MINT -> Endpoints.SOL_DECIMALS
            // BONN_MINT is read per call and is null on networks without one; this branch then
            // never matches.
            Endpoints.BONN_MINT -> BONN_DECIMALS
            else -> null
        }

        /** An in-memory resolver over [known] only. */
        val KNOWN_ONLY: MintDecimals = MintDecimals { known(it) }

        /**
         * An on-chain resolver: consults [known] first (no RPC for the common mints), then fetches the mint account
         * and reads its decimal exponent ([parseMint] off the account data). A missing or unparsable mint account
         * resolves to null, never a guessed exponent.
         */
        fun onChain(rpc: SolanaRpc): MintDecimals = MintDecimals { mint ->
            known(mint) ?: try {
                // A missing account yields null. Masking keeps the exponent in 0..255.
                rpc.getAccountData(mint)?.let { data -> parseMint(data).decimals.toInt() and 0xFF }
            } catch (e: PortfolioException) {
                // Only a PortfolioException from parsing becomes null. Any other failure
                // propagates to the caller.
                null
            }
        }
    }
}
