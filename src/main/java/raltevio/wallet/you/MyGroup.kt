package raltevio.wallet.you

/** One group the user belongs to. [name] may be null. */
data class MyGroup(val address: String, val name: String?)
