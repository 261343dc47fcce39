package raltevio.wallet.send

/**
 * A QR code reduced to what painting one needs: the modules, one flag per cell,
 * stored row by row.
 */
class QrMatrix(val size: Int, private val modules: BooleanArray) {
    /**
     * Both x and y must lie in 0 until size. An x past the edge reads the next row.
     */
    fun isDark(x: Int, y: Int): Boolean = modules[y * size + x]
}
