/*
 * Turns one bridge text message into a PageRequest, and builds the JSON text sent back to the
 * page. parse checks the raw length and decodes one JSON object. It reads the id first so later
 * failures can carry it, then dispatches on method and builds the matching case from params.
 * JsonExceptions raised by the field helpers are rewrapped as BadPageRequest with that id. The
 * reply builders stand apart from parsing and only encode maps.
 */
package raltevio.wallet.platform

import java.util.Base64
import kotlin.math.floor
import raltevio.wallet.ffi.PageSignInInput
import raltevio.wallet.net.Json
import raltevio.wallet.net.JsonException
import raltevio.wallet.net.optionalString
import raltevio.wallet.net.requireString

/**
 * Parses the JSON requests a page sends and builds the replies to them.
 *
 * * One JSON document only, bounded in size before it is decoded.
 *
 * * Base64 payloads are bounded after decoding; an empty or oversized payload is refused.
 *
 * * signIn is given typed fields and nothing else.
 *
 * Each failure says why, so the page can tell its user.
 */
object PageRequests {
    /**
     * Counted in UTF-16 chars of the string, not bytes. The same bound is also passed to
     * Json.decodeObject.
     */
    const val MAX_MESSAGE_CHARS = 64 * 1024
    /**
     * Limits the decoded bytes, so a 2,048-byte message may arrive as about 2,732 base64 chars.
     */
    const val MAX_SIGN_MESSAGE_BYTES = 2 * 1024
    const val MAX_TRANSACTION_BYTES = 1232

    fun parse(text: String): PageRequest {
        // Rejects oversized text before any decoding. This failure carries no id because none has
        // been read yet.
        if (text.length > MAX_MESSAGE_CHARS) throw BadPageRequest("the request is too large")

        val fields = try {
            Json.decodeObject(text, MAX_MESSAGE_CHARS)
        } catch (e: JsonException) {
            throw BadPageRequest("the request is not JSON: ${e.message}")
        }

        // Read before params and method so each later failure can name the request it answers.
        val id = idOf(fields)
        // A missing or null params becomes an empty map, so methods without arguments need none. A
        // params that is not an object is refused.
        val params: Map<String, Any?> = fields["params"]?.let {
            @Suppress("UNCHECKED_CAST")
            (it as? Map<String, Any?>) ?: throw BadPageRequest("params is not an object", id)
        }.orEmpty()

        return try {
            // Method names must match exactly, and a missing method ends in the else branch. For
            // connect, only a JSON true sets silent, so the string "true" or 1 leave it false.
            when (fields["method"]) {
                "hello" -> PageRequest.Hello(id)
                "connect" -> PageRequest.Connect(id, silent = params["silent"] == true)
                "disconnect" -> PageRequest.Disconnect(id)
                "signIn" -> PageRequest.SignIn(id, signInInput(params))
                "signMessage" -> PageRequest.SignMessage(
                    id = id,
                    account = params.requireString("account"),
                    message = base64(
                        params.requireString("message"),
                        MAX_SIGN_MESSAGE_BYTES,
                        "message",
                    ),
                )
                "signTransaction" -> PageRequest.SignTransaction(
                    id = id,
                    account = params.requireString("account"),
                    transaction = base64(
                        params.requireString("transaction"),
                        MAX_TRANSACTION_BYTES,
                        "transaction",
                    ),
                    chain = params.optional("chain"),
                )
                "session" -> PageRequest.Session(id, session(params))
                else -> throw BadPageRequest("no method ${fields["method"]}", id)
            }
        } catch (e: JsonException) {
            throw BadPageRequest(e.message ?: "a field is missing", id)
        }
    }

    private fun idOf(fields: Map<String, Any?>): Int {
        // Only a value the decoder yields as a Double is accepted. A missing id or a string id is
        // refused.
        val id = fields["id"] as? Double
            ?: throw BadPageRequest("the request has no id")
        // For example, 3.0 becomes 3, while 2.5, 0, -1 and 2147483648.0 are refused. NaN fails the
        // first test and infinity fails the last.
        if (id != floor(id) || id < 1 || id > Int.MAX_VALUE) {
            throw BadPageRequest("the id is not a positive whole number")
        }
        return id.toInt()
    }

    /**
     * An absent key or JSON null yields null. Any other non-string value, such as 5, is an error
     * rather than being converted.
     */
    private fun Map<String, Any?>.optional(name: String): String? = get(name)?.let {
        it as? String ?: throw JsonException("'$name' is not a string")
    }

    /**
     * The basic decoder refuses characters outside the standard alphabet, including line breaks.
     * The size is checked only after the full decode.
     */
    private fun base64(text: String, maxBytes: Int, what: String): ByteArray {
        val bytes = try {
            Base64.getDecoder().decode(text)
        } catch (e: IllegalArgumentException) {
            throw JsonException("the $what is not base64")
        }
        if (bytes.isEmpty()) throw JsonException("the $what is empty")
        // For example, a 3,000-byte message fails with "the message is 3000 bytes, more than
        // 2048".
        if (bytes.size > maxBytes) {
            throw JsonException("the $what is ${bytes.size} bytes, more than $maxBytes")
        }
        return bytes
    }

    /**
     * When resources is present, it must be a list holding only strings. An empty list stays
     * empty, unlike an absent one, which stays null. Keys not named here are ignored.
     */
    private fun signInInput(p: Map<String, Any?>): PageSignInInput {
        val resources = (p["resources"]?.let {
            (it as? List<*>) ?: throw JsonException("'resources' is not a list")
        })?.map { it as? String ?: throw JsonException("a resource is not a string") }
        return PageSignInInput(
            domain = p.optional("domain"),
            address = p.optional("address"),
            statement = p.optional("statement"),
            uri = p.optional("uri"),
            version = p.optional("version"),
            chainId = p.optional("chainId"),
            nonce = p.optional("nonce"),
            issuedAt = p.optional("issuedAt"),
            expirationTime = p.optional("expirationTime"),
            notBefore = p.optional("notBefore"),
            requestId = p.optional("requestId"),
            resources = resources,
        )
    }

    /**
     * Only a JSON true signs in, and then wallet is required while identity may be absent. Any
     * other value, or none, means signed out and wallet is not read.
     */
    private fun session(p: Map<String, Any?>): PageSession =
        if (p["signedIn"] == true) {
            PageSession.SignedIn(p.requireString("wallet"), p.optionalString("identity"))
        } else {
            PageSession.SignedOut
        }

    // -- Replies -------------------------------------------------------------------

    fun result(id: Int, value: Map<String, Any?>?): String =
        Json.encode(mapOf("id" to id, "result" to value))

    /**
     * Places the PageError code and the text in an object nested under error, beside the request's
     * id.
     */
    fun error(id: Int, error: PageError, message: String): String =
        Json.encode(mapOf("id" to id, "error" to mapOf("code" to error.code, "message" to message)))

    /**
     * Has no id field, unlike the result and error replies.
     */
    fun accountsChanged(accounts: List<Map<String, Any?>>): String =
        Json.encode(mapOf("event" to "accounts", "accounts" to accounts))

    /**
     * Uses the standard alphabet with padding, which base64 accepts on input.
     */
    fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
}
