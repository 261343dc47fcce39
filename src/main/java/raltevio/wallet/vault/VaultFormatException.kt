package raltevio.wallet.vault

/** A file in the vault directory that is not one this build wrote. */
class VaultFormatException(message: String) : Exception(message)
