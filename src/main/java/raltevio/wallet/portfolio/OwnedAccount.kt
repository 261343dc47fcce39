package raltevio.wallet.portfolio

/** An account address with its raw data. */
internal class OwnedAccount(val address: String, val data: ByteArray)
