/*
 * Wraps a PageProvider as a no-argument callback; invoking it forwards to approve().
 */
package raltevio.wallet

import raltevio.wallet.platform.PageProvider

internal class PageApproveSecond(
    private val provider: PageProvider,
) : () -> Unit {
    override fun invoke() = provider.approve()
}
