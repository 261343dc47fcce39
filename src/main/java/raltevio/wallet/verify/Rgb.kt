/*
 * Holds one opaque colour, validated on construction, and packs it into a single ARGB int.
 */
package raltevio.wallet.verify

/** An opaque colour, each channel 0–255. */
data class Rgb(val r: Int, val g: Int, val b: Int) {
    init {
        require(r in 0..255 && g in 0..255 && b in 0..255) { "a colour channel is 0–255" }
    }

    /**
     * Alpha is always 0xFF, so Rgb(1, 2, 3) packs to 0xFF010203.
     */
    fun argb(): Int = 0xFF shl 24 or (r shl 16) or (g shl 8) or b
}
