package raltevio.wallet

import android.app.Application
import android.webkit.WebView
import raltevio.wallet.net.ActiveNetwork
import raltevio.wallet.net.NetworkChoiceStore
import raltevio.wallet.net.NetworkConfig

/**
 * Installs the network chosen in the stored settings before anything else runs.
 */
class WalletApplication : Application() {

  override fun onCreate() {
    super.onCreate()
    val config = NetworkConfig.of(NetworkChoiceStore(filesDir).read())
    // Runs before any WebView exists; setDataDirectorySuffix must be called before the first
    // WebView in the process.
    ActiveNetwork.install(config)
    // A non-null suffix keeps this network's WebView data in its own directory
    // (`NetworkConfig.webViewDataSuffix`); without one WebView is left untouched.
    config.webViewDataSuffix?.let(WebView::setDataDirectorySuffix)
  }
}
