package raltevio.wallet.you

/** One of the user's own answers; [status] is a ready-to-show label. */
data class OwnAnswer(val questionId: String, val questionTitle: String, val status: String)
