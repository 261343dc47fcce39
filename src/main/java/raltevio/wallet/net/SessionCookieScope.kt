package raltevio.wallet.net

/**
 * Remembers the domain the server gave its session cookie, parsed from the `Set-Cookie` it sends.
 *
 * `known` reports whether a header has been seen at all.
 */
object SessionCookieScope {
    @Volatile
    var domain: String? = null
        private set

    @Volatile
    var known: Boolean = false
        private set

    /**
     * Records the domain of a `Set-Cookie` header.
     */
    fun observe(header: String) {
        domain = domainOf(header)
        known = true
    }

    /**
     * The last `Domain=` of a `Set-Cookie` header, lower-cased and without a leading dot, or null if it named no
     * host.
     */
    fun domainOf(header: String): String? {
        val value =
            header
                .split(';')
                .drop(1)
                .map { it.trim() }
                .lastOrNull { it.substringBefore('=').trim().equals("Domain", ignoreCase = true) }
                ?.substringAfter('=')
                ?.trim()
                ?.removePrefix(".")
                ?.lowercase()
                .orEmpty()
        return value.ifEmpty { null }
    }
}
