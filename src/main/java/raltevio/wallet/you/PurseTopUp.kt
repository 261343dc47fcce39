package raltevio.wallet.you

import java.io.IOException
import raltevio.wallet.signer.AccountSigner

/**
 * The way money leaves.  `gross` is what the vault loses; the
 * result is the transaction signature.
 */
interface PurseTopUp {
    /**
     * A failed quote, a rejected check or a send error all surface as IOException.
     */
    @Throws(IOException::class)
    fun move(signer: AccountSigner, identity: String, gross: ULong): String
}
