package raltevio.wallet.nft

import java.io.IOException

/**
 * Something that can load an owner's NFTs.
 */
fun interface NftSource {
    /** Loads the owner's NFTs, verifying which belong to a real collection.
     *  Unverified assets are returned too. */
    @Throws(IOException::class)
    fun load(owner: String): NftSnapshot
}
