package raltevio.wallet.platform

/**
 * A malformed page request, optionally carrying the id of the request it answers.
 */
class BadPageRequest(message: String, val id: Int? = null) : Exception(message)
