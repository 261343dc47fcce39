package raltevio.wallet.verify

/** The one thing the holder should fix in front of the camera, as [Guidance.hint] judges it. */
enum class Hint {
    /** Nothing to fix. */
    OK,
    TOO_DARK,
    TOO_BRIGHT,
    CENTRE_FACE,
    MOVE_CLOSER,
    MOVE_FURTHER,
    HOLD_STEADY,

    /** In the high-five phase: the face has left the picture. */
    FACE_IN_VIEW,

    /** In the high-five phase: the hand is seen and should stay still. */
    HOLD_HAND_STILL,
}
