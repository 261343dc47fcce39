/*
 * Adapts AccountApi.usernameAvailable into a (String) -> Boolean function.
 */
package raltevio.wallet

import raltevio.wallet.account.AccountApi

/** Function reference to [AccountApi.usernameAvailable]. */
private class UnlockControllerUsernameLookup11(private val receiver: AccountApi) :
  (String) -> Boolean {
  /**
   * Passes the username through unchanged, with no checks or caching here.
   */
  override fun invoke(username: String): Boolean = receiver.usernameAvailable(username)
}
