/*
 * Wraps a PageProvider as a no-argument callback; invoking it forwards to decline().
 */
package raltevio.wallet

import raltevio.wallet.platform.PageProvider

internal class PageDeclineSecond(
    private val provider: PageProvider,
) : () -> Unit {
    override fun invoke() = provider.decline()
}
