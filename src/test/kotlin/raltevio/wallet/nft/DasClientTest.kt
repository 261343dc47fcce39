/*
 * Creates a collection NFT and an item in it for a fresh owner, plus a 6-decimal fungible mint
 * holding 5,000,000 base units. assetsByOwner must list only the two NFTs, untruncated, with the
 * item pointing at the collection and the collection at none, and must give the item its name.
 */
package raltevio.wallet.nft

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import raltevio.wallet.ffi.SigningKey
import stubs.server.StandIns

/** The NFT index of the stand-in platform, read through the app's client. */
class DasClientTest {
    init {
        StandIns.start()
    }

    @Test
    fun heldNftsAreListedWithNameAndCollectionAndFungiblesAreNot() {
        SigningKey.generate().use { owner ->
            val collection = StandIns.nft(owner.publicKey(), "The Set")
            val item = StandIns.nft(owner.publicKey(), "Piece #7", collection = collection)
            StandIns.mintTo(StandIns.createMint(decimals = 6), owner.publicKey(), 5_000_000)
            val page = DasClient().assetsByOwner(owner.publicKey())!!
            assertFalse(page.truncated)
            // The expected pairs are sorted by id, so the page must list its assets in id order.
            assertEquals(
                listOf(collection to null, item to collection).sortedBy { it.first },
                page.assets.map { it.id to it.collection },
            )
            assertEquals("Piece #7", page.assets.single { it.id == item }.name)
        }
    }
}
