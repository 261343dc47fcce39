package raltevio.wallet

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/**
 * Lifts FLAG_SECURE, which keeps the phrase out of screenshots while it is on
 * screen, once the seed phrase screen is disposed.
 */
class WalletScreensKtSeedPhraseScreenOnDispose(private val activity: Activity?) :
  DisposableEffectResult {
  override fun dispose() {
    // Clears the flag for the whole window, even if set elsewhere; null skips it.
    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
  }
}
