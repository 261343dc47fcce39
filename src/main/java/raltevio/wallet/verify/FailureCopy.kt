package raltevio.wallet.verify

import raltevio.wallet.R

/**
 * The words a failed attempt leans on.
 *
 * Each line is a string resource and its arguments, not the words themselves.
 */
data class FailureCopy(val title: Line, val line: Line) {

    /** One line of copy: a string resource and the bare words it is filled out with. */
    data class Line(val res: Int, val args: List<Int> = emptyList())

    companion object {
        /**
         * Every branch yields a title and a line. Only a seen-instead sign and a known unclear
         * sign carry arguments; the rest are bare resources.
         */
        fun of(advice: FailureAdvice): FailureCopy = when (advice) {
            // The wrong sign was made: name the one seen and the one asked for.
            is FailureAdvice.SawInstead -> FailureCopy(
                Line(R.string.verify_failed_saw_instead, listOf(signName(advice.seen), notName(advice.asked, advice.seen))),
                Line(signHow(advice.asked)),
            )

            is FailureAdvice.NoHand -> copy(R.string.verify_failed_no_hand_title, R.string.verify_failed_no_hand)

            // The sign is still known here, so name it and say how to make it.
            is FailureAdvice.Unclear -> advice.asked?.let {
                // The title is filled with the sign's name, and the line under it says how to make
                // that sign.
                FailureCopy(Line(R.string.verify_failed_unclear_title, listOf(signName(it))), Line(signHow(it)))
            } ?: copy(R.string.verify_failed_unclear_any_title, R.string.verify_failed_unclear_any)

            is FailureAdvice.Late -> copy(R.string.verify_failed_late_title, R.string.verify_failed_late)

            // A timeout and an interruption share the same keep-open line; only their titles
            // differ.
            FailureAdvice.TookTooLong -> copy(R.string.verify_failed_timeout_title, R.string.verify_failed_keep_open)

            FailureAdvice.Interrupted -> copy(R.string.verify_failed_interrupted_title, R.string.verify_failed_keep_open)

            is FailureAdvice.Quality -> when (advice.kind) {
                // With no hint kind, the general quality copy is shown.
                null -> copy(R.string.verify_failed_quality_title, R.string.verify_failed_quality)
                QualityHint.DARK -> copy(R.string.verify_failed_dark_title, R.string.verify_failed_dark)
                QualityHint.BRIGHT -> copy(R.string.verify_failed_bright_title, R.string.verify_failed_bright)
                QualityHint.FACE_FAR -> copy(R.string.verify_failed_far_title, R.string.verify_failed_far)
                // A face too near and the room hint share one piece of copy.
                QualityHint.FACE_NEAR, QualityHint.ROOM ->
                    copy(R.string.verify_failed_near_title, R.string.verify_failed_near)
                QualityHint.FACE_OUT -> copy(R.string.verify_failed_face_out_title, R.string.verify_failed_face_out)
                QualityHint.FACE_UNCLEAR -> copy(R.string.verify_failed_face_unclear_title, R.string.verify_failed_face_unclear)
                QualityHint.PALM_OUT -> copy(R.string.verify_failed_palm_out_title, R.string.verify_failed_palm_out)
                QualityHint.BACKGROUND -> copy(R.string.verify_failed_background_title, R.string.verify_failed_background)
                QualityHint.FEW_FRAMES -> copy(R.string.verify_failed_few_frames_title, R.string.verify_failed_few_frames)
            }

            FailureAdvice.Light -> copy(R.string.verify_failed_light_title, R.string.verify_failed_light)
            FailureAdvice.Together -> copy(R.string.verify_failed_together_title, R.string.verify_failed_together)

            FailureAdvice.General -> copy(R.string.verify_failed_general_title, R.string.verify_failed_general)
        }

        /**
         * The companion has no instance, so this call resolves here rather than to the data
         * class's own copy.
         */
        private fun copy(title: Int, line: Int) = FailureCopy(Line(title), Line(line))

        // The name of a sign.
        private fun signName(g: Gesture): Int = when (g) {
            // With no else branch, a new Gesture stops this compiling until it gets a name here
            // and a line in signHow.
            Gesture.OPEN_PALM -> R.string.verify_sign_open_palm
            Gesture.FINGERS_1 -> R.string.verify_sign_fingers_1
            Gesture.FINGERS_2 -> R.string.verify_sign_fingers_2
            Gesture.FINGERS_3 -> R.string.verify_sign_fingers_3
            Gesture.TOUCH_NOSE -> R.string.verify_sign_touch_nose
            Gesture.FIST -> R.string.verify_sign_fist
            Gesture.THUMBS_UP -> R.string.verify_sign_thumbs_up
        }

        /** The name of the sign asked for, as set against the one seen. */
        private fun notName(asked: Gesture, seen: Gesture): Int = when {
            // When a finger count was seen, name only the count asked for.
            seen in FINGERS && asked == Gesture.FINGERS_1 -> R.string.verify_sign_count_1
            seen in FINGERS && asked == Gesture.FINGERS_2 -> R.string.verify_sign_count_2
            seen in FINGERS && asked == Gesture.FINGERS_3 -> R.string.verify_sign_count_3
            else -> signName(asked)
        }

        /** How to make this sign, as a short line for under the problem. */
        private fun signHow(g: Gesture): Int = when (g) {
            Gesture.OPEN_PALM -> R.string.verify_how_open_palm
            Gesture.FINGERS_1 -> R.string.verify_how_fingers_1
            Gesture.FINGERS_2 -> R.string.verify_how_fingers_2
            Gesture.FINGERS_3 -> R.string.verify_how_fingers_3
            Gesture.TOUCH_NOSE -> R.string.verify_how_touch_nose
            Gesture.FIST -> R.string.verify_how_fist
            Gesture.THUMBS_UP -> R.string.verify_how_thumbs_up
        }

        /**
         * Used only by notName. For example, FINGERS_2 seen against FINGERS_3 asked names just the
         * count three. OPEN_PALM asked names the full sign.
         */
        private val FINGERS = setOf(Gesture.FINGERS_1, Gesture.FINGERS_2, Gesture.FINGERS_3)
    }
}
