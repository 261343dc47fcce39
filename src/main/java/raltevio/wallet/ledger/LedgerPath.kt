package raltevio.wallet.ledger

/**
 * A Solana derivation path, held as its form and account index.
 *
 * Every level is hardened. The purpose and the coin type are fixed; only the account varies.
 */
data class LedgerPath(val form: Form, val account: Int) {

    init {
        // The Int type already caps the index at 2^31 - 1.
        require(account >= 0) { "an account index is between 0 and 2^31 - 1, not $account" }
    }

    /** The indexes of the path, one for each level. */
    val steps: List<Int>
        get() = when (form) {
            Form.RALTEVIO -> listOf(PURPOSE, SOLANA_COIN_TYPE, account, 0)
            Form.LEDGER_LIVE -> listOf(PURPOSE, SOLANA_COIN_TYPE, account)
        }

    /**
     * The path as bytes: one byte for how many indexes follow, then each of them four bytes long
     * and big-endian, with the hardened bit set.
     */
    fun serialize(): ByteArray {
        // RALTEVIO has four steps, giving 1 + 16 = 17 bytes. LEDGER_LIVE has three, giving 13.
        val bytes = ByteArray(1 + 4 * steps.size)
        bytes[0] = steps.size.toByte()
        steps.forEachIndexed { position, index ->
            val hardened = index.toLong() or HARDENED_BIT
            val offset = 1 + 4 * position
            // Only the low 32 bits are written, so 0x8000002C gives the bytes 80 00 00 2C.
            bytes[offset] = (hardened ushr 24).toByte()
            bytes[offset + 1] = (hardened ushr 16).toByte()
            bytes[offset + 2] = (hardened ushr 8).toByte()
            bytes[offset + 3] = hardened.toByte()
        }
        return bytes
    }

    /** The path in its usual text form, each level marked hardened. */
    override fun toString(): String = "m/" + steps.joinToString("/") { "$it'" }

    /** The form a path takes. */
    enum class Form {
        /** Four levels, ending in a hardened 0. */
        RALTEVIO,

        /** Three levels, ending at the account. */
        LEDGER_LIVE,
    }

    companion object {
        const val PURPOSE = 44

        const val SOLANA_COIN_TYPE = 501

        /** The hardened flag, out of reach of an int and so written as a long. */
        private const val HARDENED_BIT = 1L shl 31

        /**
         * Reads a path in either of the two forms and refuses anything else, including a path with
         * a level that is not hardened.
         */
        fun parse(text: String): LedgerPath {
            // Text without the prefix is split unchanged, but the check below refuses it.
            val levels = text.removePrefix("m/").split('/')
            require(text.startsWith("m/") && levels.all { it.endsWith('\'') }) {
                "not a hardened path: $text"
            }
            // A level that is not a number, or that is past Int range, throws
            // NumberFormatException, which is itself an IllegalArgumentException.
            val indexes = levels.map { it.dropLast(1).toInt() }
            require(
                indexes.size in 3..4 && indexes[0] == PURPOSE && indexes[1] == SOLANA_COIN_TYPE
            ) {
                "not a Solana account path: $text"
            }
            return if (indexes.size == 4) {
                // The last level must be 0, so m/44'/501'/0'/1' is refused.
                require(indexes[3] == 0) { "not a Solana account path: $text" }
                LedgerPath(Form.RALTEVIO, indexes[2])
            } else {
                LedgerPath(Form.LEDGER_LIVE, indexes[2])
            }
        }
    }
}
