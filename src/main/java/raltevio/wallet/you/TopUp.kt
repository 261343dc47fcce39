package raltevio.wallet.you

/**
 * How a top-up of the prepaid balance turns out: a move of funds, nothing to
 * do, or not enough available.
 */
sealed interface TopUp {
    /** Move [gross] with [fee] taken off, leaving [net]. */
    data class Move(val gross: ULong, val fee: ULong) : TopUp {
        /** What arrives: gross minus fee. */
        val net: ULong get() = gross - fee
    }

    /** Funding isn't needed. */
    data object NotNeeded : TopUp

    /** Not enough funds; [available] is what there is. */
    data class Short(val available: ULong) : TopUp
}
