package raltevio.wallet.portfolio

/** An account address with its raw data. */
class OwnedAccount(val address: String, val data: ByteArray)
