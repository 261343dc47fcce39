/*
 * Bundles the String accounts, mint and program id with a ULong amount needed for one Bonn
 * withdrawal.
 */
package raltevio.wallet.ffi

data class WithdrawBonnParams (
    var payer: String,
    var authority: String,
    var identity: String,
    var destination: String,
    var bonnMint: String,
    var amount: ULong,
    var vaultProgramId: String
) {
    companion object
}
