/*
 * Wraps a PageProvider as a no-argument callback whose every invocation calls dismiss().
 */
package raltevio.wallet

import raltevio.wallet.platform.PageProvider

internal class PageDismiss(
    private val provider: PageProvider,
) : () -> Unit {
    override fun invoke() = provider.dismiss()
}
