package raltevio.wallet.verify

// A hint explaining why a verification result came out as it did.
sealed interface ResultHint {

    /** The capture quality was the problem. */
    data class Quality(val kind: QualityHint) : ResultHint

    /** The gesture that was asked for, and what was seen instead. */
    data class Gesture(
        val asked: raltevio.wallet.verify.Gesture,
        val seen: Seen?,
    ) : ResultHint

    sealed interface Seen {
        /**
         * The full name is needed here because, inside ResultHint, Gesture means the nested hint
         * class.
         */
        data class Sign(val gesture: raltevio.wallet.verify.Gesture) : Seen
        data object NoHand : Seen
    }
}
