package raltevio.wallet.verify

/** What the verification server sent back. */
sealed interface ServerMessage {

    /** The outcome: pass or fail, a reason code, and an optional hint about the reason. */
    data class Result(val pass: Boolean, val reason: String, val hint: ResultHint? = null) : ServerMessage

    /** The gesture the user must perform, and the window, in ms, for performing it. */
    data class Prompt(val gesture: Gesture, val windowMs: Int) : ServerMessage

    /** Whether the server can see a face and a hand. */
    data class Seen(val face: Boolean, val hand: Boolean) : ServerMessage

    /** Flash this colour for [holdMs] ms. */
    data class Flash(val rgb: Rgb, val holdMs: Int) : ServerMessage

    /** Flashes are about to start. */
    data object FlashSoon : ServerMessage

    /** The server recognised the gesture. */
    data class Accepted(val gesture: Gesture) : ServerMessage

    /** The server moved to [phase]. */
    data class PhaseChange(val phase: Phase) : ServerMessage
}
