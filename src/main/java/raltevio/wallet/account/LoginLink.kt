package raltevio.wallet.account

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * The only shape the wallet accepts: `raltevio://login?username=<handle>` and nothing else — an
 * exact tail match, like the handle grammar, so any rider the link carries simply does not parse.
 */
object LoginLink {
    const val SCHEME = "raltevio"
    const val HOST = "login"

    private const val USERNAME = "username"

    /** The handle to sign in as, or `null` for anything that is not a well-formed login link. */
    fun parse(link: String?): String? {
        val uri =
            try {
                link?.let { URI(it) }
            } catch (e: URISyntaxException) {
                null
            } ?: return null
        if (!uri.scheme.equals(SCHEME, ignoreCase = true)) return null
        //  Nothing may ride along the authority: no port, no user-info, nothing but the bare host.
        if (uri.rawAuthority != HOST || uri.port != -1 || uri.rawUserInfo != null) return null
        if (!uri.rawPath.isNullOrEmpty() && uri.rawPath != "/") return null
        if (uri.rawFragment != null) return null
        //  The one rider allowed: exactly `username` and nothing next to it.
        val query = uri.rawQuery
        if (query.isNullOrEmpty() || '&' in query) return null
        val key = query.substringBefore('=')
        // A key with no `=` is refused, so a bare `?username` never yields an empty handle.
        if (key != USERNAME || !query.contains('=')) return null
        val value =
            try {
                // Decoding happens before the shape check, so `%41bc` becomes `Abc` and passes; a
                // malformed escape throws and yields null.
                URLDecoder.decode(query.substringAfter('='), StandardCharsets.UTF_8.name())
            } catch (e: IllegalArgumentException) {
                return null
            }
        return value.takeIf { Usernames.exactly(it) }
    }
}
