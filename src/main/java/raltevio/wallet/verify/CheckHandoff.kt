/*
 * Turns a handoff link string into a CheckHandoff, or null when it does not fit the expected
 * shape. parse builds a URI and rejects any other scheme, authority, path or fragment. It then
 * hands the raw query to query and checks h and c against fixed-length URL-safe patterns.
 */
package raltevio.wallet.verify

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * A browser handoff link: `raltevio://verify?h=<id>&c=<code>`. Only the link's grammar is checked
 * here.
 */
data class CheckHandoff(val handoffId: String, val code: String) {

    companion object {
        const val SCHEME = "raltevio"
        const val HOST = "verify"

        private val HANDOFF_ID = Regex("^[A-Za-z0-9_-]{22}$")
        private val CODE = Regex("^[A-Za-z0-9_-]{43}$")

        fun parse(link: String?): CheckHandoff? {
            val uri = link?.let {
                try { URI(it) } catch (e: URISyntaxException) { null }
            } ?: return null
            if (!uri.scheme.equals(SCHEME, ignoreCase = true)) return null
            if (uri.rawAuthority != HOST) return null
            if (uri.port != -1 || uri.rawUserInfo != null) return null
            if (!uri.rawPath.isNullOrEmpty() && uri.rawPath != "/") return null
            if (uri.rawFragment != null) return null
            val params = query(uri.rawQuery) ?: return null
            return CheckHandoff(
                params["h"]?.takeIf { HANDOFF_ID.matches(it) } ?: return null,
                params["c"]?.takeIf { CODE.matches(it) } ?: return null,
            )
        }

        /**
         * Splits a raw query into decoded UTF-8 values. Returns null for an empty query, a
         * malformed escape or a repeated name.
         */
        private fun query(raw: String?): Map<String, String>? {
            if (raw.isNullOrEmpty()) return null
            val result = mutableMapOf<String, String>()
            for (pair in raw.split('&')) {
                // Keys are not decoded; a pair without '=' becomes that whole text with an empty
                // value.
                val key = pair.substringBefore('=')
                val value = try {
                    URLDecoder.decode(
                        pair.substringAfter('=', ""),
                        StandardCharsets.UTF_8.name(),
                    )
                } catch (e: IllegalArgumentException) {
                    return null
                }
                // put returns the earlier value, so any repeated name rejects the link, even with
                // an identical value; unrecognised names are kept and ignored.
                if (result.put(key, value) != null) return null
            }
            return result
        }
    }
}
