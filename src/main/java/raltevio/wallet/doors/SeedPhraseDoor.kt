package raltevio.wallet.doors

import raltevio.wallet.ffi.KeyException
import raltevio.wallet.ffi.Seed
import raltevio.wallet.ffi.SigningKey

/**
 * The seed phrase door: derive the first [SCANNED_ACCOUNTS] indices, find
 * which keys a card points at, and **the one paired with a card is ours**.
 * If no key opens a card, account 0 is used.
 */
class SeedPhraseDoor(private val cards: CardLookup) {

    /**
     * [key] is the account that opened a card, or account 0 if none did
     * ([card] is null in that case - a plain key). [accountIndex] tells
     * the caller which.
     */
    class Result(
        /** The derived Solana key at [accountIndex]. */
        val key: SigningKey,
        val accountIndex: Int,
        /** Null when no account opened a card. */
        val card: CardLookup.Card?,
    )

    /** Derive the first [SCANNED_ACCOUNTS] accounts, scan for a card,
     *  and return the chosen key. */
    fun import_(phrase: String): Result {
        // Each candidate key is `close()`d at end-of-life; the caller
        // takes ownership of exactly one by returning it in [Result].
        val candidates = derive(phrase)

        /**
         * derive cleans up after its own failures. From here on, any failure closes every
         * candidate.
         */
        return try {
            // addresses[i] is the key at account index i.
            val addresses = candidates.map { it.publicKey() }
            // One batched read for the lot, then verify the chosen key.
            val linked = cards.linkedIdentities(addresses)
            // All keys on a phrase must point at the SAME card. If more
            // than one identity shows up the user has more than one card;
            // refuse rather than pick one.
            val distinct = linked.values.distinct()
            // Refuse before verify, so no card read is spent on a phrase that is going to be
            // rejected.
            if (distinct.size > 1) {
                throw BrokenCardException(
                    "the keys from this phrase open ${distinct.size} different identity cards",
                )
            }
            // The account paired with a card is ours. If none is, the
            // first account is the fallback.
            val chosenIdx = distinct.firstOrNull()?.let { card ->
                addresses.indexOfFirst { address -> linked[address] == card }
            } ?: 0
            // This is the lowest index linked to the single card. For example, if accounts 2 and 4
            // both link to it, 2 is chosen. It falls back to 0 when nothing links.
            val chosenAddress = addresses[chosenIdx]
            val card = linked[chosenAddress]
                ?.let { cards.verify(it, chosenAddress) }

            // The result is built before closing the others. The chosen key is not closed and
            // passes to the caller.
            val result = Result(candidates[chosenIdx], chosenIdx, card)
            // Close every candidate except the chosen one.
            closeAllBut(candidates, chosenIdx)
            result
        } catch (t: Throwable) {
            // Nothing is returned on failure, so the chosen key is closed too.
            candidates.forEach { it.close() }
            throw t
        }
    }

    @Throws(KeyException::class)
    private fun derive(phrase: String): List<SigningKey> {
        // The seed is closed in finally whether derivation succeeds or not. Only the derived keys
        // outlive this call.
        val seed = Seed.importPhrase(phrase, passphrase = NO_PASSPHRASE)
        val candidates = mutableListOf<SigningKey>()
        try {
            repeat(SCANNED_ACCOUNTS) { i ->
                candidates += seed.deriveSolanaKey(i.toUInt())
            }
        } catch (t: Throwable) {
            // Close whatever was derived before the failure.
            candidates.forEach { it.close() }
            throw t
        } finally {
            // Drop the seed once we have the candidate keys.
            seed.close()
        }
        return candidates
    }

    private fun closeAllBut(keys: List<SigningKey>, keep: Int) {
        for ((i, key) in keys.withIndex()) if (i != keep) key.close()
    }

    companion object {
        // BIP-39 passphrase, empty.
        private const val NO_PASSPHRASE = ""

        // First five accounts on a seed phrase.
        const val SCANNED_ACCOUNTS = 5
    }
}
