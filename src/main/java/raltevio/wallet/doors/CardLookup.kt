package raltevio.wallet.doors

import raltevio.wallet.ffi.CardException
import raltevio.wallet.ffi.IdentityCard
import raltevio.wallet.ffi.deriveKeyLinkAddress
import raltevio.wallet.ffi.readIdentityCardForKey
import raltevio.wallet.ffi.readKeyLink
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.portfolio.RpcException
import raltevio.wallet.portfolio.SolanaRpc

/**
 * Finds the card an account points at without signing, by following the
 * reverse pointer from a key to its identity account.
 */
class CardLookup(
    private val rpc: SolanaRpc,
    private val vaultProgramId: String = Endpoints.RALTEVIO_VAULT_PROGRAM_ID,
) {
    /**
     * Batched: one read for all the keys' lookup accounts.
     *
     * Returns only the keys that have a card. Everything else is simply
     * absent rather than null, so the caller's question is the natural
     * one: "which of my keys is an identity".
     */
    @Throws(CardException::class)
    fun linkedIdentities(keys: List<String>): Map<String, String> {
        // An empty key list returns without making an RPC call.
        if (keys.isEmpty()) return emptyMap()
        // Lookup addresses are built in key order, so accounts[i] below belongs to keys[i]. A null
        // entry means that key has no lookup account.
        val links = keys.map { deriveKeyLinkAddress(it, vaultProgramId) }
        val accounts = rpc.getMultipleAccounts(links)
        // A LinkedHashMap keeps the result in input key order. A duplicate key simply writes the
        // same entry twice.
        val found = LinkedHashMap<String, String>()
        keys.forEachIndexed { i, key ->
            accounts[i]?.let { link ->
                readKeyLink(link.data, link.owner, vaultProgramId)?.let { found[key] = it }
            }
        }
        return found
    }

    /**
     * Chases the pointer, then reads the card for this key.
     *
     * Having followed the link we still ask whether the card on the other
     * end names this key as its authority, which is reported as
     * [Card.isPrimaryAuthority].
     */
    @Throws(BrokenCardException::class, CardException::class, RpcException::class)
    fun verify(identityAddress: String, key: String): Card {
        // A dangling pointer is a broken card, not a device or network fault.
        val identity = rpc.getAccount(identityAddress)
            ?: throw BrokenCardException("the lookup account points at $identityAddress, and no such account exists")
        val card = readIdentityCardForKey(identity.data, identity.owner, vaultProgramId, identityAddress, key)
        // This is an exact string match, so a key that opens the card but is not its authority
        // still verifies, with isPrimaryAuthority false.
        return Card(
            identityAddress = identityAddress,
            isPrimaryAuthority = card.authority == key,
            card = card,
        )
    }

    class Card(
        val identityAddress: String,
        val isPrimaryAuthority: Boolean,
        val card: IdentityCard,
    )
}
