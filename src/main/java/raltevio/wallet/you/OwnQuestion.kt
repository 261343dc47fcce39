package raltevio.wallet.you

/** A question as the asker sees it. */
data class OwnQuestion(val id: String, val title: String, val status: String)
