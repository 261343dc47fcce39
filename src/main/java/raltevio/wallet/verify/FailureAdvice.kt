package raltevio.wallet.verify

/**
 * A failed session's reason and [ResultHint], reshaped for the UI: the nested hint
 * (`ResultHint.Gesture.seen`, `ResultHint.Quality.kind`) collapses into one flat set
 * of cases, so a caller switches on this instead of nesting null checks.
 * Pure, so the mapping is unit-testable off-device.
 */
sealed interface FailureAdvice {
    /** A gesture was seen, but not the one asked; names both. */
    data class SawInstead(val asked: Gesture, val seen: Gesture) : FailureAdvice

    /** The asked gesture could not be read. */
    data class Unclear(val asked: Gesture?) : FailureAdvice

    /** The flash check failed for a lighting reason. */
    data object Light : FailureAdvice

    /** A capture-quality problem, with its kind when known. */
    data class Quality(val kind: QualityHint?) : FailureAdvice

    /** The session timed out. */
    data object TookTooLong : FailureAdvice

    /** Face and hand did not appear coherent together. */
    data object Together : FailureAdvice

    /** No hand was seen for the asked gesture. */
    data class NoHand(val asked: Gesture?) : FailureAdvice

    /** The capture's integrity check failed. */
    data object Interrupted : FailureAdvice

    /** The gesture came late. */
    data class Late(val asked: Gesture?) : FailureAdvice

    /** Fallback for any other reason. */
    data object General : FailureAdvice

    companion object {
        /**
         * Picks the advice from the reason + the detailed hint, trusting the hint ONLY when
         * `streamReason == reason` (so a stale hint from another step is never misapplied).
         * Flash failures with a background, room or face-near kind are reported as quality.
         */
        fun of(reason: String?, streamReason: String?, hint: ResultHint?, lastPrompt: Gesture?): FailureAdvice {
            // A null streamReason discards the hint even when reason is also null, so two nulls
            // never count as a match.
            val h = hint.takeIf { streamReason != null && streamReason == reason }
            // A null or unlisted reason maps to General.
            return when (reason) {
                "gesture_mismatch" -> {
                    // A missing, stale or non-gesture hint can't name what was seen, so only the
                    // last prompt is reported.
                    val gesture = h as? ResultHint.Gesture ?: return Unclear(lastPrompt)
                    when (val seen = gesture.seen) {
                        is ResultHint.Seen.Sign -> SawInstead(gesture.asked, seen.gesture)
                        ResultHint.Seen.NoHand -> NoHand(gesture.asked)
                        // A gesture hint with nothing seen still carries its own asked gesture,
                        // which takes precedence over lastPrompt.
                        null -> Unclear(gesture.asked)
                    }
                }
                "timeout" -> TookTooLong
                "face_hand_incoherent" -> Together
                "flash_mismatch" -> when (val kind = (h as? ResultHint.Quality)?.kind) {
                    // A null kind, or any other kind (including when no hint is trusted), falls
                    // back to Light.
                    QualityHint.BACKGROUND, QualityHint.ROOM, QualityHint.FACE_NEAR -> Quality(kind)
                    else -> Light
                }
                "quality" -> Quality((h as? ResultHint.Quality)?.kind)
                "capture_integrity" -> Interrupted
                "gesture_late" -> Late((h as? ResultHint.Gesture)?.asked ?: lastPrompt)
                else -> General
            }
        }
    }
}
