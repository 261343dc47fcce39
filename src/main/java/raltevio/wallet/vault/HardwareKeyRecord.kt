package raltevio.wallet.vault

import raltevio.wallet.ledger.LedgerPath

/**
 * What [HardwareKeyStore] remembers about the hardware account: which address it accounts for, what
 * path derives it, and the name the device reported.
 */
data class HardwareKeyRecord(val address: String, val path: LedgerPath, val deviceName: String)
