package raltevio.wallet.ffi

/**
 * The stage of the bonding curve. Prices are read from it only while it is [TRADING].
 */
enum class CurveStage {
    TRADING,
    /** Past the curve: `CurveNotTrading` names it. */
    GRADUATED;
    companion object
}
