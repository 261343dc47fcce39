package raltevio.wallet.verify

/**
 * Whether a fresh outside handoff may replace the flow's current state.
 */
object HandoffGate {

    /**
     * Resting and handoff states always yield. Intro, failure and unavailable
     * states yield only when the holder holds no work ([holdsWork] is false).
     * States in the middle of a name prompt, a capture, a bind or a confirmation
     * never yield.
     */
    fun mayReplace(state: VerifyController.State, holdsWork: Boolean): Boolean = when (state) {
        // This is an exhaustive `when` with no else, so every new State must be placed in one of
        // the three groups. A resting or handoff state always yields. An intro, failure or
        // unavailable state yields only without held work. A state mid-prompt, mid-capture,
        // mid-bind or mid-confirmation never yields.
        VerifyController.State.Idle,
        VerifyController.State.HandoffLoading,
        is VerifyController.State.HandoffIntro,
        is VerifyController.State.HandoffDone,
        -> true

        is VerifyController.State.Intro,
        VerifyController.State.NoCamera,
        is VerifyController.State.Failed,
        VerifyController.State.OutOfTries,
        VerifyController.State.TryLater,
        VerifyController.State.HeldElsewhere,
        is VerifyController.State.Unavailable,
        -> !holdsWork

        is VerifyController.State.RecoverWhich,
        is VerifyController.State.ChooseUsername,
        is VerifyController.State.ClaimUsername,

        VerifyController.State.Capturing,
        VerifyController.State.Checking,
        is VerifyController.State.OneMore,
        is VerifyController.State.Donate,
        VerifyController.State.Binding,
        is VerifyController.State.ConfirmFee,
        is VerifyController.State.ChoosePassword,
        is VerifyController.State.Passed,
        -> false
    }
}
