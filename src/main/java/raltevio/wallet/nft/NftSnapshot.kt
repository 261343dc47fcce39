package raltevio.wallet.nft

/** What [NftRepository.load] could say about an owner's NFTs. A sealed result so
 *  the screens cannot mistake "not configured" for "no NFTs". */
sealed interface NftSnapshot {
    /** The DAS client is not configured, so there is nothing to ask. */
    data object NotConfigured : NftSnapshot

    /**
     * truncated means the page holds only part of the owner's assets. verified and unverified are
     * recomputed on each read, and between them they hold every nft.
     */
    data class Listed(val nfts: List<Nft>, val truncated: Boolean) : NftSnapshot {
        /** Assets that passed collection verification. */
        val verified: List<Nft> get() = nfts.filter { it.verified }

        /** Assets that claimed no collection or failed verification. */
        val unverified: List<Nft> get() = nfts.filterNot { it.verified }
    }
}
