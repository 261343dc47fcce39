package raltevio.wallet

/** Either an amount the wallet can hand to the core, or the reason it will not. */
sealed interface AmountParse {
    /** A whole number of the asset's smallest units. */
    data class Amount(val baseUnits: ULong) : AmountParse

    /** The field is blank. Nothing to say yet. */
    data object Empty : AmountParse

    /** Refused, with the reason and the asset's number of decimals. */
    data class Refused(val problem: AmountProblem, val decimals: Int) : AmountParse
}
