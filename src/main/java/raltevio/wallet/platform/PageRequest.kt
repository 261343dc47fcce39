/*
 * Models each bridge request as one case of a sealed type, so a handler can match every method
 * exhaustively. Every case carries the page's id, which its reply echoes.
 */
package raltevio.wallet.platform

import raltevio.wallet.ffi.PageSignInInput

/** One request a dApp page sent over the bridge, decoded and validated. */
sealed interface PageRequest {
    /**
     * PageRequests.parse only builds cases with a whole number from 1 to Int.MAX_VALUE here.
     */
    val id: Int

    data class Hello(override val id: Int) : PageRequest

    data class Connect(override val id: Int, val silent: Boolean) : PageRequest

    data class Disconnect(override val id: Int) : PageRequest

    data class SignIn(override val id: Int, val input: PageSignInInput) : PageRequest

    class SignMessage(
        override val id: Int,
        val account: String,
        val message: ByteArray,
    ) : PageRequest

    class SignTransaction(
        override val id: Int,
        val account: String,
        val transaction: ByteArray,
        val chain: String?,
    ) : PageRequest

    data class Session(override val id: Int, val session: PageSession) : PageRequest
}
