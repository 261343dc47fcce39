/*
 * Pairs an unsigned byte count of decimals with an unsigned long supply.
 */
package raltevio.wallet.ffi

public data class MintInfo(
    var `decimals`: kotlin.UByte, 
    var `supply`: kotlin.ULong
) {
    public companion object
}
