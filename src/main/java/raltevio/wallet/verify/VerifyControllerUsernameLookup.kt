/*
 * Wraps AccountApi as a (String) -> Boolean function, usable wherever a username-availability
 * check is expected.
 */
package raltevio.wallet.verify

import raltevio.wallet.account.AccountApi

/** Checks a username with [AccountApi.usernameAvailable]. */
internal class VerifyControllerUsernameLookup(
    private val api: AccountApi,
) : (String) -> Boolean {
    override fun invoke(username: String): Boolean = api.usernameAvailable(username)
}
