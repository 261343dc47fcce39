package raltevio.wallet.platform

import java.net.URI
import raltevio.wallet.net.Http

/**
 * Hands the wallet's session to the platform page as a cookie in the webview's jar on the
 * API host, and takes it back.
 *
 * [cookies] and [report] are injected, so the class needs no UI and no Android. [report]
 * gets one line per event and never the cookie value.
 */
class SessionHandoff(
    apiBase: String,
    private val cookies: Cookies,
    private val report: (String) -> Unit = {},
) {
    private val api: URI = URI(apiBase)

    /** The state of the current handoff, or null when none is held. */
    val status: Status?
        get() = given?.let { Status(it.settled, it.accepted, it.domain) }

    /**
     * The https API origin the cookie is set for. Null when the API base is not https
     * with a host.
     */
    val url: String? =
        api.takeIf { it.scheme.equals("https", true) && !it.host.isNullOrEmpty() }?.let {
            "https://${it.host.lowercase()}${if (it.port == -1) "" else ":${it.port}"}/"
        }

    /** The lowercased API host; null when [url] is. */
    private val host: String? = url?.let { api.host.lowercase() }

    /** The session currently handed to the page, if any. */
    private var given: Given? = null

    /** Is a session handed to the page right now? */
    val holding: Boolean get() = given != null

    /** A snapshot of a handoff: whether the jar answered, whether it took the cookie, and its domain. */
    data class Status(val settled: Boolean, val accepted: Boolean, val domain: String?)

    /**
     * Set the session cookie for [wallet] in the jar, host-only or for [domain].
     *
     * The same cookie for the same scope is not written again unless [force] is set; its
     * [done] gets false, once the earlier write has settled.
     *
     * Otherwise [done] runs once the jar has answered, with whether the wallet differs from
     * the one handed over before. When no cookie can be set here, [done] gets false at once.
     *
     * The cookie value is never logged.
     */
    fun give(cookie: String, wallet: String, domain: String?, force: Boolean = false, done: (Boolean) -> Unit) {
        val committed = given
        // Same cookie, same scope: nothing to write; wait for the pending write if there is one.
        if (!force && committed != null && committed.cookie == cookie && committed.domain == domain) {
            // A repeat while the write is in flight waits for it to settle, so done never reports
            // before the jar has answered.
            if (committed.settled) done(false) else committed.waiters.add { done(false) }
            return
        }
        val base = url
        val header = cookie(cookie, domain)
        if (base == null || header == null) {
            report("handoff: not handed over (${if (base == null) "the API is not https" else "not a cookie the backend could set here"})")
            done(false)
            return
        }
        // Whether this hands the page a different wallet than before.
        val accept = given?.wallet != wallet
        val pending = Given(cookie, wallet, domain)
        given = pending
        // The verdict is written onto THIS record, not the live one, which takeBack or a
        // later give may already have replaced.
        cookies.set(base, header) { landed ->
            pending.settled = true
            pending.accepted = landed
            report(
                if (landed) "handoff: session cookie in the jar (${scopeName(domain)}" +
                    (if (force) ", rewritten" else "") + ")"
                else "handoff: the jar REFUSED the session cookie (${scopeName(domain)})",
            )
            // done runs before the waiters, so a repeat's false always follows the original
            // write's verdict.
            done(accept)
            for (waiter in pending.waiters) waiter()
            pending.waiters.clear()
        }
    }

    /** How the cookie reached the jar, for the trace — never its contents. */
    private fun scopeName(domain: String?): String =
        domain?.let { "Domain=$it" } ?: "host-only"

    /**
     * Forget the handoff and remove the session cookie: host-only, for the domain it was
     * given with, and for [backendDomain] if that covers the API host. The jar is flushed
     * once every removal has answered.
     */
    fun takeBack(backendDomain: String?) {
        val held = given
        // The record is cleared before the https check, so the handoff is forgotten even when no
        // removal can be sent.
        given = null
        val base = url ?: return
        // null means host-only. A cookie is identified by name, domain and path, so each scope
        // needs its own expiring write. The set removes a domain once even if it is both the given
        // and the backend one.
        val domains = buildSet<String?> {
            add(null)
            held?.domain?.let(::add)
            backendDomain?.takeIf(::covers)?.let(::add)
        }
        // The set always holds null, so it is never empty. The flush happens only after the last
        // removal answers.
        var pending = domains.size
        for (domain in domains) {
            cookies.set(base, removal(domain)) {
                if (--pending == 0) cookies.flush()
            }
        }
    }

    /**
     * The Set-Cookie value for [value], or null when it is not a session value or [domain]
     * does not cover the API host.
     */
    internal fun cookie(value: String, domain: String?): String? {
        // For host "api.example.com", "example.com" covers it, while "com" (no dot) and
        // "ample.com" (not a dot-suffix) do not.
        if (!Http.SESSION_VALUE.matches(value) || !covers(domain)) return null
        return "raltevio_session=$value${attributes(domain)}"
    }

    /** An expired cookie with the same attributes, which removes the session cookie. */
    internal fun removal(domain: String?): String =
        "raltevio_session=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT${attributes(domain)}"

    private fun attributes(domain: String?): String {
        // Secure — the API is https. HttpOnly — page scripts cannot read it.
        val d = domain?.let { "; Domain=$it" } ?: ""
        // A removal must carry the same Domain and Path as the cookie it replaces, which is why
        // both share these attributes.
        return "$d; Path=/; Secure; HttpOnly; SameSite=Lax"
    }

    /**
     * Is [domain] null (host-only), our host, or one of its parent domains? A domain
     * without a dot is refused.
     */
    private fun covers(domain: String?): Boolean {
        val mine = host ?: return false
        return when {
            domain == null -> true
            '.' !in domain -> false
            else -> mine == domain || mine.endsWith(".$domain")
        }
    }

    /** A cookie handed to the page and what the jar answered. */
    private class Given(val cookie: String, val wallet: String, val domain: String?) {
        /** Repeats that arrived before the write settled; run once, in order, when it does. */
        val waiters = mutableListOf<() -> Unit>()

        /** Whether the jar has answered. */
        var settled = false

        /** Whether the jar took the cookie. */
        var accepted = false
    }

    /** The webview's cookie jar. */
    interface Cookies {
        /** Set [cookie] for [url]; [done] gets whether the jar took it. */
        fun set(url: String, cookie: String, done: (Boolean) -> Unit)

        /** Persist pending changes. */
        fun flush()
    }

    companion object {
        /** How many times a signed-out page may be handed the session again. */
        const val RENEWALS = 1

        /**
         * Should the session be handed over again? Only when the page reports signed out
         * after a handoff, and fewer than [RENEWALS] times so far.
         */
        fun shouldRenew(report: PageSession, handedOver: Boolean, renewed: Int): Boolean =
            report == PageSession.SignedOut && handedOver && renewed < RENEWALS

        /** The cookie domain to use: [domain] when it is known, otherwise host-only. */
        fun scopeFor(known: Boolean, domain: String?): String? = if (known) domain else null
    }
}
