// Stand-in servers (stubs/server): one HTTP exchange as the stand-ins see it, and the platform's
// conventions: JSON objects both ways, errors as
// {"error_code","detail","metadata":{"reason"}}, the session in the `raltevio_session` cookie.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import raltevio.wallet.net.Json
import raltevio.wallet.net.JsonException

/** A refusal, answered with [status] and the platform's error body. */
class Refusal(
    val status: Int,
    val errorCode: String?,
    val detail: String,
    val reason: String? = null,
    val metadata: Map<String, Any?> = emptyMap(),
) : Exception(detail) {
    fun body(): Map<String, Any?> = buildMap {
        errorCode?.let { put("error_code", it) }
        put("detail", detail)
        if (reason != null || metadata.isNotEmpty()) put("metadata", metadata + listOfNotNull(reason?.let { "reason" to it }))
    }
}

fun refuse(status: Int, errorCode: String?, detail: String, reason: String? = null): Nothing =
    throw Refusal(status, errorCode, detail, reason)

class Call(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.rawPath

    val query: Map<String, String> by lazy {
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
    }

    val text: String by lazy { exchange.requestBody.use { String(it.readAllBytes(), Charsets.UTF_8) } }

    /** The request body, which must be one JSON object. */
    val body: Map<String, Any?> by lazy {
        try {
            Json.decodeObject(text)
        } catch (e: JsonException) {
            refuse(400, "BAD_REQUEST", "the body is not a JSON object: ${e.message}")
        }
    }

    /** The `raltevio_session` cookie sent with the request. */
    val session: String? by lazy {
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter('=')
    }

    val host: String? = exchange.requestHeaders.getFirst("Host")?.substringBefore(':')?.lowercase()

    /** A `Set-Cookie` value sent with a 2xx answer. */
    var setCookie: String? = null

    /** The path segments that a route's `{}` placeholders matched, in order. */
    var params: List<String> = emptyList()

    fun reply(status: Int, body: Map<String, Any?>) {
        val bytes = Json.encode(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        allowPlatformOrigin()
        setCookie?.takeIf { status in 200..299 }?.let { exchange.responseHeaders.add("Set-Cookie", it) }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** An answer that is not JSON: [body] of [type], or no body. */
    fun replyRaw(status: Int, body: ByteArray?, type: String = "application/octet-stream") {
        if (body != null) exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body?.size?.toLong()?.takeIf { it > 0 } ?: -1)
        if (body != null && body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }

    /** The platform's pages call the API with credentials: CORS for that origin alone. */
    fun allowPlatformOrigin() {
        if (exchange.requestHeaders.getFirst("Origin") != Platform.PLATFORM_ORIGIN) return
        exchange.responseHeaders.add("Access-Control-Allow-Origin", Platform.PLATFORM_ORIGIN)
        exchange.responseHeaders.add("Access-Control-Allow-Credentials", "true")
        exchange.responseHeaders.add("Vary", "Origin")
    }

    companion object {
        const val SESSION_COOKIE = "raltevio_session"
    }
}

/** The string at [key] of a request body; missing is a 400. */
fun Map<String, Any?>.text(key: String): String =
    this[key] as? String ?: refuse(400, "BAD_REQUEST", "'$key' is missing or not a string")

/** The address at [key] of a request body; anything but 32 bytes of base58 is a 400. */
fun Map<String, Any?>.address(key: String): String =
    text(key).also { Base58.address(it) ?: refuse(400, "BAD_REQUEST", "'$key' is not an address") }

/** The whole number at [key] of a request body. */
fun Map<String, Any?>.whole(key: String): Long =
    (this[key] as? Double)?.takeIf { it == Math.floor(it) && Math.abs(it) < 9.0e15 }?.toLong()
        ?: refuse(400, "BAD_REQUEST", "'$key' is not a whole number")

/** The page a list call asks for: its limit (1 to 100) and offset. */
fun Call.page(): Pair<Int, Int> {
    val limit = query["limit"]?.toIntOrNull()?.takeIf { it in 1..100 } ?: refuse(400, "BAD_REQUEST", "limit is 1 to 100")
    val offset = query["offset"]?.toIntOrNull()?.takeIf { it >= 0 } ?: 0
    return limit to offset
}

/** Base64url without padding (padding also read), as the platform writes binary fields. */
object B64Url {
    fun encode(bytes: ByteArray): String = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    fun decode(text: String, field: String): ByteArray =
        runCatching { java.util.Base64.getUrlDecoder().decode(text) }.getOrNull()
            ?: refuse(400, "BAD_REQUEST", "'$field' is not base64url")
}

object Routes {
    /** The handler of `METHOD path`; a `{}` in a route matches one path segment, handed on in [Call.params]. */
    fun find(routes: Map<String, (Call) -> Map<String, Any?>>, call: Call, path: String): ((Call) -> Map<String, Any?>)? {
        routes["${call.method} $path"]?.let { return it }
        val asked = "${call.method} $path".split('/')
        for ((route, handler) in routes) {
            val parts = route.split('/')
            if (parts.size != asked.size || '{' !in route) continue
            if (parts.indices.all { parts[it] == asked[it] || (parts[it] == "{}" && asked[it].isNotEmpty()) }) {
                call.params = parts.indices.filter { parts[it] == "{}" }.map { java.net.URLDecoder.decode(asked[it], Charsets.UTF_8) }
                return handler
            }
        }
        return null
    }
}
