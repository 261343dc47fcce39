package raltevio.wallet.nft

import java.io.IOException
import raltevio.wallet.ffi.FetchedAccount
import raltevio.wallet.ffi.NftException
import raltevio.wallet.ffi.coreAssetInCollection
import raltevio.wallet.ffi.deriveMetadataAddress
import raltevio.wallet.ffi.tokenMetadataInCollection
import raltevio.wallet.portfolio.AccountInfo
import raltevio.wallet.portfolio.SolanaRpc

/**
 * Lists the wallet's NFTs and verifies which are genuine.
 *
 * The shell resolves the accounts the collection checks need and fetches them in
 * batches through `getMultipleAccounts`; the core's checks decide.
 */
class NftRepository(
    private val das: DasClient,
    private val rpc: SolanaRpc,
) : NftSource {

    @Throws(IOException::class)
    override fun load(owner: String): NftSnapshot {
        // A null page means DAS is not configured, which is reported apart from an empty list.
        val page = das.assetsByOwner(owner) ?: return NftSnapshot.NotConfigured
        // Each asset resolves up to two accounts; all of them are fetched together.
        val pairs = page.assets.map { it to metadataAccounts(it) }

        // Assets in one collection share its collection account, so distinct() fetches that
        // account once.
        val wanted = pairs
            .flatMap { (_, accounts) -> accounts?.toList() ?: emptyList() }
            .distinct()
        // Every address gets one entry in this map. An account that does not exist maps to null.
        val accounts = fetch(wanted)

        // An asset with no accounts to check is listed, but unverified. That covers no collection,
        // compressed, an unknown standard or a failed derivation.
        val nfts = pairs.map { (asset, metadata) ->
            Nft(
                asset.id,
                asset.name,
                asset.collection,
                metadata != null && verify(asset, owner, accounts[metadata.first], accounts[metadata.second]),
            )
        }
        return NftSnapshot.Listed(nfts, page.truncated)
    }

    /**
     * The two account addresses a collection check reads — the asset account, then
     * the collection's. What they are depends on the asset's standard.
     */
    private fun metadataAccounts(asset: DasAsset): Pair<String, String>? {
        val collection = asset.collection ?: return null
        // Compressed assets are left unverified.
        if (asset.compressed) return null
        // A failed derivation marks only this asset unverified, so the rest of the load still goes
        // ahead.
        return try {
            when (asset.standard) {
                in TOKEN_METADATA -> deriveMetadataAddress(asset.id) to deriveMetadataAddress(collection)
                in CORE -> asset.id to collection
                else -> null
            }
        } catch (e: NftException) {
            null
        }
    }

    private fun verify(asset: DasAsset, owner: String, metadata: AccountInfo?, collection: AccountInfo?): Boolean {
        val mint = asset.collection ?: return false
        // A missing asset or metadata account fails the check. A missing collection account is
        // passed on as null for the core to judge.
        val metaAccount = metadata ?: return false
        return try {
            when (asset.standard) {
                in TOKEN_METADATA ->
                    tokenMetadataInCollection(metaAccount.toFetched(), asset.id, mint, collection?.toFetched())
                // A Core asset is checked against its owner as well as its collection.
                in CORE ->
                    coreAssetInCollection(metaAccount.toFetched(), owner, mint, collection?.toFetched())
                else -> false
            }
        } catch (e: NftException) {
            // A rejection by the core marks only this asset unverified, so the rest of the load
            // still goes ahead.
            false
        }
    }

    /** Batched getMultipleAccounts, honouring the per-call address cap. */
    private fun fetch(addresses: List<String>): Map<String, AccountInfo?> {
        val out = HashMap<String, AccountInfo?>(addresses.size)
        for (chunk in addresses.chunked(RPC_BATCH)) {
            // The results are matched by position, so the i-th result must answer chunk[i].
            rpc.getMultipleAccounts(chunk).forEachIndexed { i, info -> out[chunk[i]] = info }
        }
        return out
    }

    private fun AccountInfo.toFetched() = FetchedAccount(data = data, owner = owner)

    private companion object {
        // This is the per-call address cap. For example, 250 addresses take three calls: 100, 100
        // and 50.
        const val RPC_BATCH = 100

        // Standards whose collection is checked through Token Metadata accounts.
        val TOKEN_METADATA = setOf("V1_NFT", "V2_NFT", "LEGACY_NFT", "ProgrammableNFT", "V1_PRINT")
        val CORE = setOf("MplCoreAsset")
    }
}
