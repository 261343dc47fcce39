/*
 * Pairs each quality hint with its wire string; fromWire returns the entry whose string matches
 * exactly, or null when none does.
 */
package raltevio.wallet.verify

enum class QualityHint(val wire: String) {
    FEW_FRAMES("few_frames"),
    FACE_OUT("face_out"),
    FACE_FAR("face_far"),
    DARK("dark"),
    BRIGHT("bright"),
    PALM_OUT("palm_out"),
    FACE_UNCLEAR("face_unclear"),
    BACKGROUND("background"),
    ROOM("room"),
    FACE_NEAR("face_near");

    companion object {
        fun fromWire(value: String): QualityHint? = entries.find { it.wire == value }
    }
}
