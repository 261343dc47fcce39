/*
 * Signed-in or signed-out state a page reports, built by PageRequests.session.
 */
package raltevio.wallet.platform

sealed interface PageSession {
    data class SignedIn(val wallet: String, val identity: String?) : PageSession

    data object SignedOut : PageSession
}
