package raltevio.wallet.doors

import raltevio.wallet.ffi.CardException
import raltevio.wallet.ledger.LedgerException
import raltevio.wallet.ledger.LedgerPath
import raltevio.wallet.ledger.LedgerProblem
import raltevio.wallet.ledger.SolanaApp
import raltevio.wallet.portfolio.RpcException

/**
 * The hardware door: derives the first five accounts of every
 * [LedgerPath.Form] on the device, asks `cards` which of those keys open
 * an identity, and offers those keys as candidates.
 *
 * Scanning only reads public keys; nothing is shown on the device and
 * nothing is signed.
 */
class HardwareDoor(private val cards: CardLookup) {
    data class Candidate(
        val path: LedgerPath,
        val address: String,
        /** `null` when the key does not open an identity. */
        val identityAddress: String?,
        /** Whether [address] is the card's own authority. */
        val isPrimaryAuthority: Boolean,
    )

    @Throws(BrokenCardException::class, CardException::class, LedgerException::class, RpcException::class)
    fun scan(app: SolanaApp): List<Candidate> {
        // First five accounts of each form.
        val withIndex = LedgerPath.Form.entries.flatMap { form ->
            (0 until 5).map { index -> LedgerPath(form, index) }
        }

        /**
         * Public keys only, never shown on the device. keyed stays in withIndex order, so a
         * position in one is the same path in the other.
         */
        val keyed = withIndex.map { path -> path to app.publicKey(path, confirmOnDevice = false) }
        val keys = keyed.map { (_, address) -> address }

        // One batched read for the lot, then a card read for each key
        // that has one.
        val identities = cards.linkedIdentities(keys)

        // More than one identity on a single device means the user has
        // more than one card; refuse rather than pick one.
        val distinct = identities.values.distinct()
        /**
         * Refuse before any verify call, so no card reads are spent on a device that is going to
         * be rejected.
         */
        if (distinct.size > 1) {
            throw BrokenCardException("the keys on this device open ${distinct.size} different identity cards")
        }

        /**
         * After the check above, every link here names the same identity. Held keeps path order,
         * and verify runs once per linked key.
         */
        val held = keyed.mapNotNull { (path, address) ->
            val link = identities[address] ?: return@mapNotNull null
            val card = cards.verify(link, address)
            Candidate(
                path = path,
                address = address,
                identityAddress = card.identityAddress,
                isPrimaryAuthority = card.isPrimaryAuthority,
            )
        }

        // The first account of each form is offered even when it opens
        // no card.
        val empties = LedgerPath.Form.entries
            .map { form -> LedgerPath(form, 0) }
            .filter { path -> held.none { it.path == path } }
            .map { path -> Candidate(path, keyed[withIndex.indexOf(path)].second, null, false) }

        /**
         * Held candidates come first, then index 0 of every form whose index 0 holds no card. A
         * form with a card only at index 3 therefore yields both its index 3 entry and an empty
         * index 0 entry.
         */
        return held + empties
    }

    /**
     * Shows the candidate's address on the device before we sign from it.
     *
     * The address always comes from *this* device, rather than from our
     * store. If they differ a different device is connected, and that is
     * worth saying here rather than letting a signature fail later.
     */
    @Throws(LedgerException::class)
    fun confirm(app: SolanaApp, candidate: Candidate) {
        // confirm = true shows the address on the device.
        val shown = app.publicKey(candidate.path, confirmOnDevice = true)
        // A mismatch means the candidate was scanned on another device.
        if (shown != candidate.address) {
            throw LedgerException(
                LedgerProblem.WRONG_DEVICE,
                "the device now shows $shown at ${candidate.path}, not ${candidate.address}",
            )
        }
    }
}
