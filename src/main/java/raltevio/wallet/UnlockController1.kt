/*
 * Wraps NewWallet.Companion.generate as a no-argument function.
 */
package raltevio.wallet

import raltevio.wallet.doors.NewWallet

/** Function reference to [NewWallet.Companion.generate]. */
private class UnlockController1(private val receiver: NewWallet.Companion) : () -> NewWallet {
  /**
   * Each call runs generate again; nothing is cached.
   */
  override fun invoke(): NewWallet = receiver.generate()
}
