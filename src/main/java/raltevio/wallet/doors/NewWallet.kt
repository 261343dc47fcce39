package raltevio.wallet.doors

import raltevio.wallet.ffi.Seed
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.ffi.WordCount

/**
 * Make a phrase and **give it to the user exactly once** so they can
 * write it down.
 *
 * The phrase is held only until [takePhrase] or [close] is called.
 */
class NewWallet private constructor(
    private val seed: Seed,
    phrase: String,
) : AutoCloseable {
    /** Taken once. See [takePhrase]. */
    private var phrase: List<String>? = phrase.split(' ')

    /** The one and only release. Null after the first call. */
    fun takePhrase(): List<String>? =
        phrase.also { phrase = null }

    /** Derives the Solana key for account [ACCOUNT]. */
    fun deriveKey(): SigningKey = seed.deriveSolanaKey(ACCOUNT.toUInt())

    /** Drops the phrase, whether or not it was taken, and closes the seed. */
    override fun close() {
        // The phrase is dropped before the seed is closed, so it is gone even if seed.close()
        // throws.
        phrase = null
        seed.close()
    }

    companion object {
        // Twelve-word phrases.
        private val WORDS = WordCount.TWELVE

        // No BIP-39 passphrase.
        private const val PASSPHRASE = ""

        /**
         * SeedPhraseDoor scans from index 0 and falls back to 0, so a phrase made here imports
         * back to this same key.
         */
        private const val ACCOUNT = 0

        fun generate(): NewWallet {
            val seed = Seed.generate(words = WORDS, passphrase = PASSPHRASE)
            // If revealing the phrase fails, the seed is closed here. On success, NewWallet owns
            // it until close().
            return try {
                NewWallet(seed, seed.revealPhraseOnce())
            } catch (throwable: Throwable) {
                seed.close()
                throw throwable
            }
        }
    }
}
