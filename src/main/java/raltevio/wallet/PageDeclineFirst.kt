/*
 * Wraps a PageProvider as a no-argument callback whose every invocation calls decline().
 */
package raltevio.wallet

import raltevio.wallet.platform.PageProvider

internal class PageDeclineFirst(
    private val provider: PageProvider,
) : () -> Unit {
    override fun invoke() = provider.decline()
}
