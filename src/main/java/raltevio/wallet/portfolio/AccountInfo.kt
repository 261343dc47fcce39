package raltevio.wallet.portfolio

/** An account's owner and raw data. */
class AccountInfo(val owner: String, val data: ByteArray)
