package raltevio.wallet.ffi

/**
 * Reputation summary: the score and the epoch of its last tick.
 */
data class Reputation (
    var `score`: kotlin.Int, 
    var `lastTickEpoch`: kotlin.ULong, 
    var `version`: kotlin.UByte
) {
    /**
     * score is a signed Int and can be negative, while lastTickEpoch and version are unsigned.
     */
    companion object
}
