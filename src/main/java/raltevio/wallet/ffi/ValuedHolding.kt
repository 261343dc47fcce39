/*
 * Carries one asset's raw ULong amount with its decimals and Double amount, plus unitPrice and
 * value, which may be null.
 */
package raltevio.wallet.ffi

data class ValuedHolding (
    var asset: String,
    var amount: ULong,
    var decimals: UByte,
    var uiAmount: Double,
    var unitPrice: Double?,
    var value: Double?
) {
    companion object
}
