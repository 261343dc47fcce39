package raltevio.wallet.platform

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import raltevio.wallet.portfolio.Endpoints

/**
 * Navigation policy for the platform webview: which URLs stay inside it, which open in the
 * browser, which are handed off to another app and which are blocked.
 *
 * Everything here is fail-closed: anything not understood is BLOCKED, and the platform
 * host is compared EXACTLY — never as a suffix, a prefix or a substring.
 *
 * The default [origin] is [Endpoints.PLATFORM_ORIGIN].
 */
class PlatformOrigin(
    /**
     * An absolute https ORIGIN — scheme, host and nothing else: no path, no query, no
     * fragment, no userinfo and no port.
     */
    val origin: String = Endpoints.PLATFORM_ORIGIN,
) {
    /**
     * A malformed origin throws URISyntaxException, so the object is never built.
     */
    private val pinned: URI = URI(origin)

    /** Lowercased host of [origin]. */
    val host: String =
        requireNotNull(pinned.host) { "the platform origin has no host: $origin" }.lowercase()

    init {
        // isPlatform's contract — https, a bare host, nothing else — only holds if the
        // origin itself is that.
        require(
            pinned.scheme == "https" &&
                pinned.rawUserInfo == null &&
                pinned.port == -1,
        ) { "the platform origin is https, a host and nothing else: $origin" }
        require(
            pinned.rawPath.isNullOrEmpty() &&
                pinned.rawQuery == null &&
                pinned.rawFragment == null,
        ) { "the platform origin has no path: $origin" }
    }

    /**
     * Is [url] on the platform origin? https in any case, no user-info, the host compared
     * exactly (case-insensitive) and no port other than https's. The path is not checked.
     * Anything unparseable or relative is rejected.
     */
    fun isPlatform(url: String?): Boolean {
        val u = parse(url) ?: return false
        // The scheme matches in any case, and an explicit ":443" counts the same as no port.
        return u.scheme.equals("https", ignoreCase = true) &&
            u.rawUserInfo == null &&
            u.host?.lowercase() == host &&
            (u.port == -1 || u.port == HTTPS_PORT)
    }

    /**
     * What the webview may NAVIGATE to: the platform stays in the webview, http(s) opens
     * in the browser, the [HANDED_OFF] schemes go to another app, and anything else is
     * blocked.
     */
    fun navigation(url: String?): Navigation =
        when {
            isPlatform(url) -> Navigation.STAY
            else -> {
                // An unparseable or relative URL has no scheme here, so it falls through to BLOCK.
                val scheme = parse(url)?.scheme?.lowercase()
                when {
                    scheme == "https" || scheme == "http" -> Navigation.BROWSER
                    scheme != null && scheme in HANDED_OFF -> Navigation.HAND_OFF
                    else -> Navigation.BLOCK
                }
            }
        }

    /**
     * Recognize the platform's /verify deep link. Null unless [url] is on the platform,
     * its path is `/verify` and its `purpose` names a known [CheckPurpose]. `return_to` is
     * kept only when it is a safe local path, otherwise it is null.
     */
    fun verifyHandoff(url: String?): VerifyHandoff? {
        if (!isPlatform(url)) return null
        val u = parse(url) ?: return null
        // rawPath is compared in its encoded form, so only the literal "/verify" or "/verify/"
        // match; a percent-encoded spelling does not.
        if (u.rawPath != "/verify" && u.rawPath != "/verify/") return null
        val params = queryParameters(u.rawQuery)
        val purpose = CheckPurpose.entries.find { it.wire == params["purpose"] } ?: return null
        return VerifyHandoff(returnTo = safeReturnTo(params["return_to"]), purpose = purpose)
    }

    /** The path (+query) of [url] when it is on the platform, otherwise null. */
    fun pathOf(url: String?): String? {
        if (!isPlatform(url)) return null
        val u = parse(url) ?: return null
        val path = u.rawPath.orEmpty().ifEmpty { "/" }
        val query = u.rawQuery?.let { "?$it" }.orEmpty()
        return path + query
    }

    /** Keep platform-local paths (+query), reject anything that isn't one. */
    fun safePath(raw: String?): String? = safeReturnTo(raw)

    /**
     * Build a platform URL for an optional return path; the root when there is none.
     */
    fun urlFor(returnTo: String?): String = "$origin${safeReturnTo(returnTo) ?: "/"}"

    /**
     * The query parameters of [rawQuery], values decoded; the first occurrence of a key
     * wins.
     */
    private fun queryParameters(rawQuery: String?): Map<String, String> {
        if (rawQuery.isNullOrEmpty()) return emptyMap()
        val out = linkedMapOf<String, String>()
        for (pair in rawQuery.split('&')) {
            val key = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            // A value the decoder rejects drops that one parameter, not the whole query.
            val decoded =
                try {
                    // This decodes '+' to a space. A malformed %-escape throws
                    // IllegalArgumentException.
                    URLDecoder.decode(value, StandardCharsets.UTF_8.name())
                } catch (e: IllegalArgumentException) {
                    continue
                }
            // With "purpose=a&purpose=b", "a" is kept. A pair with no '=' maps its key to "".
            out.putIfAbsent(key, decoded)
        }
        return out
    }

    /** A platform-local `return_to`, or null. */
    private fun safeReturnTo(raw: String?): String? {
        if (raw.isNullOrEmpty() || raw.length > RETURN_TO_MAX) return null
        // Local path form — one leading slash, never a protocol-relative (//host) or a
        // backslash a parser may read as a slash.
        if (!raw.startsWith("/") || raw.startsWith("//") || '\\' in raw) return null
        // Unencoded control characters never belong in a return path.
        if (raw.any { it.code < 0x20 || it.code == 0x7f }) return null
        // Resolving against a fixed placeholder host proves the reference cannot carry an
        // authority of its own: if it did, the scheme, host or port would change.
        val resolved =
            try {
                URI("https://return-to.invalid").resolve(raw)
            } catch (e: IllegalArgumentException) {
                return null
            }
        return raw.takeIf {
            resolved.scheme == "https" &&
                resolved.host == "return-to.invalid" &&
                resolved.port == -1
        }
    }

    /** [url] as an absolute URI, or null. */
    private fun parse(url: String?): URI? {
        if (url == null) return null
        return try {
            // Only a URL with a scheme is absolute; "/path" and "host/x" are rejected.
            URI(url).takeIf { it.isAbsolute }
        } catch (e: URISyntaxException) {
            null
        }
    }

    private companion object {
        /** https's port — the one explicit port [isPlatform] allows. */
        const val HTTPS_PORT = 443

        /** The longest `return_to` accepted — past this it's treated as absent. */
        const val RETURN_TO_MAX = 2048

        /** Schemes allowed to LEAVE the webview to another app. */
        val HANDED_OFF = setOf("solana", "mailto", "tel")
    }
}
