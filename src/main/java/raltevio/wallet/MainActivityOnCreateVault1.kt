/*
 * Reports whether the hardware key store exists, wrapped as a function.
 */
package raltevio.wallet

import raltevio.wallet.vault.HardwareKeyStore

internal class MainActivityOnCreateVault1(private val store: HardwareKeyStore) : () -> Boolean {
    override fun invoke(): Boolean = store.exists()
}
