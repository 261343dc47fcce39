/*
 * Wraps a PageProvider as a no-argument callback whose every invocation calls approve().
 */
package raltevio.wallet

import raltevio.wallet.platform.PageProvider

internal class PageApproveFirst(
    private val provider: PageProvider,
) : () -> Unit {
    override fun invoke() = provider.approve()
}
