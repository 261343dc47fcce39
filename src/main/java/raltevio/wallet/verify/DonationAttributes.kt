package raltevio.wallet.verify

/**
 * Optional metadata given with a donation.
 *
 *  - The tone is volunteered; there is no default.
 *
 *  - The age is a band, never a birth year and never exact.
 *
 *  - Neither is required.
 */
data class DonationAttributes(

    /** The Monk Skin Tone scale, 1 to 10. */
    val monkSkinTone: Int? = null,

    /** One of the offered bands. */
    val ageBand: String? = null,
) {
    /**
     * Checked at construction: a tone of 0 or 11 throws IllegalArgumentException, while null skips
     * the check.
     */
    init {
        monkSkinTone?.let {
            require(it in MONK_TONES) { "the Monk scale runs 1 to 10" }
        }
        ageBand?.let {
            require(it in AGE_BANDS) { "not one of the offered age bands" }
        }
    }

    companion object {

        val MONK_TONES = 1..10

        /**
         * Bands must match exactly, so "30" is rejected.
         */
        val AGE_BANDS = listOf("18-24", "25-34", "35-44", "45-54", "55-64", "65+")
    }
}
