package raltevio.wallet

import raltevio.wallet.platform.PlatformView

// Cancels the pending file choice on the platform view.
internal class FileChoiceCancel(private val view: PlatformView) : () -> Unit {
    /**
     * Lets the platform's file-choice cancel be passed as a plain callback.
     */
    override fun invoke() = view.cancelFileChoice()
}
