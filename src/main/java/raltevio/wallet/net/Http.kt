package raltevio.wallet.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/**
 * A deliberately small HTTPS client for the platform backend.
 *
 * It refuses to send anything over plaintext except to loopback. A session, when
 * given, is sent as the [SESSION_COOKIE] cookie, and a session the backend sets
 * is handed back to the caller in a [SessionAnswer].
 */
class Http(
    private val endpoints: Endpoints = Endpoints.current,
    private val connectTimeoutMillis: Int = CONNECT_TIMEOUT_MILLIS,
    private val readTimeoutMillis: Int = READ_TIMEOUT_MILLIS,
) {

    /** A successful answer and the session cookie the backend set, if any. */
    class SessionAnswer(val body: Map<String, Any?>, val sessionCookie: String?)

    /**
     * The only entry point that takes a per-call response cap; any session cookie the backend sets
     * is dropped.
     */
    fun postJson(
        path: String,
        body: Map<String, Any?>,
        maxResponseBytes: Int? = null,
    ): Map<String, Any?> = exchange("POST", path, body, maxResponseBytes, session = null).body

    /** POSTs [body] with the given session and hands back the session the backend set. */
    fun postJsonWithSession(
        path: String,
        body: Map<String, Any?>,
        session: String?,
    ): SessionAnswer = exchange("POST", path, body, maxResponseBytes = null, session)

    /** Authenticated GET carrying the session cookie. */
    fun getJsonWithSession(path: String, session: String?): SessionAnswer =
        exchange("GET", path, body = null, maxResponseBytes = null, session)

    /** Authenticated PUT. */
    fun putJsonWithSession(
        path: String,
        body: Map<String, Any?>,
        session: String?,
    ): SessionAnswer = exchange("PUT", path, body, maxResponseBytes = null, session)

    /** Authenticated PATCH. */
    fun patchJsonWithSession(
        path: String,
        body: Map<String, Any?>,
        session: String?,
    ): SessionAnswer = exchange("PATCH", path, body, maxResponseBytes = null, session)

    /** Authenticated DELETE. */
    fun deleteWithSession(path: String, session: String?): SessionAnswer =
        exchange("DELETE", path, body = null, maxResponseBytes = null, session)

    private fun exchange(
        method: String,
        path: String,
        body: Map<String, Any?>?,
        maxResponseBytes: Int?,
        session: String?,
    ): SessionAnswer {
        val url = endpoints.url(path)
        // Checked before the connection is opened, so a refused URL never causes any network
        // traffic.
        requireTransportSecurity(url)
        val connection = open(url)
        try {
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            if (session != null) {
                // The outgoing value is checked too. The allowed characters exclude ';', '=',
                // quotes, spaces, CR and LF, so the value cannot end the cookie pair or the header
                // line.
                require(SESSION_VALUE.matches(session)) { "not a session cookie value" }
                connection.setRequestProperty("Cookie", "$SESSION_COOKIE=$session")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // doOutput has to be set before outputStream is requested. The body is sent UTF-8
                // encoded, before responseCode is read.
                connection.outputStream.use { it.write(Json.encode(body).toByteArray()) }
            }
            // read runs first, so a non-2xx answer throws and any Set-Cookie on it is never
            // returned.
            return SessionAnswer(read(path, connection, maxResponseBytes), sessionCookie(connection))
        } catch (error: IOException) {
            throw ApiException.Unreachable(path, error)
        } finally {
            // Runs on every exit, including when read throws.
            connection.disconnect()
        }
    }

    /**
     * Extracts the session cookie value from the response's `Set-Cookie`, or
     * null if the backend set none or set one that is not a valid token.
     */
    private fun sessionCookie(connection: HttpURLConnection): String? {
        // Header names are matched ignoring case. The first Set-Cookie for this cookie name wins,
        // and later ones are ignored.
        val header = connection.headerFields
            .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
            .values
            .flatten()
            .firstOrNull { it.substringBefore(';').trim().startsWith("$SESSION_COOKIE=") }
            ?: return null
        // For example, `raltevio_session="a.b-1"; Path=/; HttpOnly` yields a.b-1.
        val value = header.substringBefore(';')
            .trim()
            .removePrefix("$SESSION_COOKIE=")
            .trim()
            .removeSurrounding("\"")
        // A hostile network controls this header, so refuse anything that is not
        // the backend's opaque token shape instead of smuggling it into a later
        // Cookie header.
        if (value.isEmpty() || !SESSION_VALUE.matches(value)) return null
        // Reached only for a value that passed the shape check.
        SessionCookieScope.observe(header)
        return value
    }

    /**
     * Sends no cookie and discards any session the backend sets.
     */
    fun getJson(path: String): Map<String, Any?> =
        exchange("GET", path, body = null, maxResponseBytes = null, session = null).body

    private fun read(
        path: String,
        connection: HttpURLConnection,
        maxBytes: Int? = null,
    ): Map<String, Any?> {
        val status = connection.responseCode
        // errorStream can be null when there is no body. The text is then empty and every
        // error-body field is null.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        // The cap covers error bodies as well; by default it is 1,048,576 bytes.
        val cap = maxBytes ?: MAX_RESPONSE_BYTES
        val text = stream?.use { String(it.readAtMost(cap)) }.orEmpty()
        if (status !in 200..299) {
            // The error body may carry `error_code`, `detail` and a `metadata`
            // object with a `reason`; anything unreadable is simply left out.
            val body = runCatching { Json.decodeObject(text) }.getOrNull()
            // A metadata value that is not a JSON object becomes null instead of failing the cast.
            val metadata = body?.get("metadata") as? Map<String, Any>
            throw ApiException.Rejected(
                path = path,
                status = status,
                errorCode = body?.optionalString("error_code"),
                detail = body?.optionalString("detail"),
                reason = metadata?.optionalString("reason"),
                metadata = metadata,
            )
        }
        return try {
            // The limit is a client-enforced complete-response invariant. Raising
            // it past the decoder's own default must therefore raise the decoder
            // along with it, or the cap only moves the failure point.
            if (maxBytes == null) Json.decodeObject(text) else Json.decodeObject(text, maxBytes)
        } catch (error: JsonException) {
            throw ApiException.Malformed(path, error)
        }
    }

    private fun open(url: String): HttpURLConnection {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        // Both are in milliseconds. The read timeout bounds each blocking read, not the whole
        // response.
        connection.connectTimeout = connectTimeoutMillis
        connection.readTimeout = readTimeoutMillis
        // The session cookie must not follow a redirect onto another origin.
        connection.instanceFollowRedirects = false
        // Responses carry the session cookie; keep them out of the HTTP cache.
        connection.useCaches = false
        return connection
    }

    private fun requireTransportSecurity(url: String) {
        val uri = URI(url)
        // A missing scheme compares unequal and falls through to the host check.
        if (uri.scheme.equals("https", ignoreCase = true)) return
        // Plaintext is only tolerated for loopback hosts.
        val host = uri.host.orEmpty().removeSurrounding("[", "]")
        when (host) {
            "localhost", "127.0.0.1", "::1" -> Unit
            else -> throw IllegalArgumentException(
                "refusing to send to $host without TLS",
            )
        }
    }

    companion object {
        /**
         * 15 s to connect, and 30 s for each read.
         */
        const val CONNECT_TIMEOUT_MILLIS = 15_000
        const val READ_TIMEOUT_MILLIS = 30_000

        /**
         * The largest response the client will read when the caller sets no cap.
         *
         * An oversized answer is cut off at the stream and fails closed instead
         * of exhausting memory.
         */
        const val MAX_RESPONSE_BYTES = 1024 * 1024

        /** The name of the platform's session cookie. */
        const val SESSION_COOKIE = "raltevio_session"

        /**
         * The session cookie value shape, and the only shape this client will
         * build a `Cookie` header from: the value arrives off the network, so an
         * attacker-controlled header must not be able to smuggle a second cookie
         * or a CRLF.
         */
        val SESSION_VALUE = Regex("^[A-Za-z0-9._-]{1,8192}$")
    }
}
