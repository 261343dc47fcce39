/*
 * Wraps the activity's pageSigners lookup as a function; its result may be null.
 */
package raltevio.wallet

import raltevio.wallet.platform.PageProvider

internal class MainActivityOnCreateViews11(private val activity: MainActivity) : () -> PageProvider.Signers? {
    override fun invoke(): PageProvider.Signers? = activity.pageSigners()
}
