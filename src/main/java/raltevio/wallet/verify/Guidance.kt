package raltevio.wallet.verify

import kotlin.math.abs

/**
 * Maps the node's reported [Observation] to the one hint the holder should see.
 */
object Guidance {

    /** Eye-distance bounds for a face at a usable distance. */
    const val FAR_EYES = 0.045
    const val NEAR_EYES = 0.16

    /** Largest allowed offset of the face centre from the middle of the frame. */
    const val OFF_CENTRE = 0.22

    /**
     * The face is judged too bright at 220, slightly sooner than the whole frame at 225.
     */
    const val DARK_FRAME_LUMA = 25.0
    const val DARK_FACE_LUMA = 25.0
    const val BRIGHT_FRAME_LUMA = 225.0
    const val BRIGHT_FACE_LUMA = 220.0

    /** Motion above this asks the holder to hold steady. */
    const val SHAKE = 28.0

    /**
     * The most actionable thing to fix, or [Hint.OK]. In [Phase.HIGH_FIVE] only
     * the face's presence and [handSeen] count. Otherwise [flashing] skips the
     * light checks and [prompting] skips the steadiness check.
     */
    fun hint(
        observation: Observation,
        phase: Phase?,
        prompting: Boolean,
        flashing: Boolean,
        handSeen: Boolean = false,
    ): Hint {
        // Checks run in priority order and the first failure wins. This phase needs only a visible
        // face and a still hand.
        if (phase == Phase.HIGH_FIVE) {
            if (observation.face == null) return Hint.FACE_IN_VIEW
            if (handSeen) return Hint.HOLD_HAND_STILL
            return Hint.OK
        }
        // Face luma when it is measured, otherwise the whole frame's mean luma.
        if (!flashing) {
            val faceLuma = observation.face?.luma
            if (faceLuma != null) {
                if (faceLuma > BRIGHT_FACE_LUMA) return Hint.TOO_BRIGHT
                if (faceLuma < DARK_FACE_LUMA) return Hint.TOO_DARK
            } else if (observation.meanLuma > BRIGHT_FRAME_LUMA) {
                return Hint.TOO_BRIGHT
            } else if (observation.meanLuma < DARK_FRAME_LUMA) {
                return Hint.TOO_DARK
            }
        }
        // With no face, the hint is CENTRE_FACE rather than FACE_IN_VIEW outside the high-five
        // phase.
        val face = observation.face ?: return Hint.CENTRE_FACE
        // Positions are fractions of the frame with 0.5 as the middle. For example, centreX 0.75
        // is 0.25 off, which exceeds 0.22.
        if (abs(face.centreX - 0.5) > OFF_CENTRE || abs(face.centreY - 0.5) > OFF_CENTRE) {
            return Hint.CENTRE_FACE
        }
        // Distance is only judged once the face is centred.
        if (face.eyeDistance < FAR_EYES) return Hint.MOVE_CLOSER
        if (face.eyeDistance > NEAR_EYES) return Hint.MOVE_FURTHER
        val motion = observation.motion
        // A missing motion value never triggers HOLD_STEADY.
        if (!prompting && motion != null && motion > SHAKE) return Hint.HOLD_STEADY
        return Hint.OK
    }

    /**
     * Whether a face is seen, centred and at a usable distance.
     */
    fun framed(observation: Observation): Boolean {
        val face = observation.face ?: return false
        if (!(abs(face.centreX - 0.5) <= OFF_CENTRE && abs(face.centreY - 0.5) <= OFF_CENTRE)) return false
        // The same bounds as hint, inclusive here, so framed is true exactly when hint would give
        // no centring or distance advice.
        return face.eyeDistance in FAR_EYES..NEAR_EYES
    }

    /**
     * Whether to announce the flash: it is coming soon and has not fired yet.
     */
    fun flashNotice(flashSoon: Boolean, flashed: Boolean): Boolean = flashSoon && !flashed
}
