/*
 * Maps each phase to its wire string, and fromWire returns null for unknown strings.
 */
package raltevio.wallet.verify

enum class Phase(val wire: String) {
    WAVE("wave"),
    HIGH_FIVE("high_five"),
    ;

    companion object {
        fun fromWire(value: String): Phase? = entries.find { it.wire == value }
    }
}
