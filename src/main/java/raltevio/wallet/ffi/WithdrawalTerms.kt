/*
 * Pairs a withdrawal minimum and fee, both unsigned, so neither can hold a negative value.
 */
package raltevio.wallet.ffi

data class WithdrawalTerms (
    var minimum: ULong,
    var fee: ULong
) {
    companion object
}
