package raltevio.wallet

/** Why an amount was refused. */
enum class AmountProblem {
    /** Not a number in this locale at all. */
    NOT_A_NUMBER,

    /** A finer fraction than the asset has. */
    TOO_MANY_DECIMALS,

    /** Too many base units to fit in a `ULong`. */
    TOO_LARGE,
}
