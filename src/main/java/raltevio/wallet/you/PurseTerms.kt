package raltevio.wallet.you

/**
 * What it costs to bring money out: the smallest amount allowed and
 * the fee taken.
 */
data class PurseTerms(val minimum: ULong, val fee: ULong)
