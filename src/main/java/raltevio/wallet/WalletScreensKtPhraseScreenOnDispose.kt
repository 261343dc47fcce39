package raltevio.wallet

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/** Lifts FLAG_SECURE from the activity's window when the phrase screen is disposed. */
class WalletScreensKtPhraseScreenOnDispose(private val activity: Activity?) :
  DisposableEffectResult {
  override fun dispose() {
    // Clears the flag for the whole window; a null activity or window makes this a no-op.
    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
  }
}
