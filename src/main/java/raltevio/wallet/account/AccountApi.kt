/*
 * Account operations: ask whether a handle is free, claim it under a session, and store a sealed
 * password envelope.
 */
package raltevio.wallet.account

import raltevio.wallet.ffi.SealedEnvelope

interface AccountApi {
    fun usernameAvailable(handle: String): Boolean

    fun claimUsername(
        handle: String,
        session: String,
    )

    fun storePasswordEnvelope(
        identityAddress: String,
        sealed: SealedEnvelope,
        session: String,
    )
}
