package raltevio.wallet.ffi

/**
 * The state of the BONN bonding curve: its reserves in lamports and tokens, the fee and the stage.
 */
data class CurveSnapshot (
    var `bonnMint`: kotlin.String, 
    var `virtualSolLamports`: kotlin.ULong, 
    var `realSolLamports`: kotlin.ULong, 
    var `tokenReserves`: kotlin.ULong, 
    var `initialTokenReserves`: kotlin.ULong, 
    var `graduationLamports`: kotlin.ULong, 
    var `feeBps`: kotlin.UShort, 
    var `stage`: CurveStage
) {
    companion object
}
