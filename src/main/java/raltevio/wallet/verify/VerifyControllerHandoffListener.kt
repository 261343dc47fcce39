package raltevio.wallet.verify

import android.util.Log

/**
 * Listener for a handed-over stream. Every callback runs on the controller's main executor and is
 * ignored once [mine] is no longer the controller's current generation.
 */
internal class VerifyControllerHandoffListener(
    private val controller: VerifyController,
    private val mine: Int,
    private val handoff: CheckHandoff,
) : VerifySession.Listener {
    override fun onOpen() {
        controller.main.execute {
            // A callback from a stream the controller has since replaced is dropped.
            if (mine != controller.generation) return@execute
            controller.tally.start()
            controller.disarm()
            controller.connecting = false
        }
    }

    override fun onMessage(message: ServerMessage) {
        controller.main.execute { if (mine == controller.generation) controller.apply(message) }
    }

    override fun onEnded(ending: VerifySession.Ending) {
        controller.main.execute {
            // A Stopped ending changes no state and sends no finished notice.
            if (mine != controller.generation || ending is VerifySession.Ending.Stopped) return@execute
            Log.i(VerifyLog.TAG, "handed-over stream ended: ${ending::class.java.simpleName}")
            controller.finishSession()
            // Tell the server the handoff is done; a failure here is ignored.
            controller.background.execute {
                // This runs on the background executor, so the network call never holds up the
                // main executor.
                runCatching { controller.api.handoffFinished(handoff) }
            }
            val result = ending as? VerifySession.Ending.Result
            // Any ending other than a passing Result shows as not passed.
            controller.state = VerifyController.State.HandoffDone(result != null && result.pass)
        }
    }
}
