package raltevio.wallet.verify

/**
 * A square of the frame, given by its corner and its side.
 */
data class MeteringRegion(val x: Double, val y: Double, val size: Double)
