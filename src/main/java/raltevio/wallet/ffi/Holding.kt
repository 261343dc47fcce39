package raltevio.wallet.ffi

/**
 * An amount of one asset in base units, with its decimals and the rank it is listed by.
 */
data class Holding (
    var `asset`: kotlin.String, 
    var `amount`: kotlin.ULong, 
    var `decimals`: kotlin.UByte, 
    var `rank`: kotlin.UByte
) {
    companion object
}
