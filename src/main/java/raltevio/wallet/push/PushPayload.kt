package raltevio.wallet.push

import raltevio.wallet.net.Json
import raltevio.wallet.net.JsonException

/**
 * The only thing a push may deliver: *tell the user something happened*.
 *
 * A push carries no message text, no sender, no identity. It is exactly an
 * `id`, a `kind` (to pick a phrase), and an optional `path` for the banner's tap
 * target, which the caller's `safePath` reduces to a plain path. Anything else in
 * the payload is ignored.
 */
data class PushPayload(
    val id: String,
    val kind: String,
    val path: String?,
) {
    companion object {
        private val ID = Regex("^[A-Za-z0-9_-]{1,64}$")
        private val KIND = Regex("^[a-z_]{1,32}$")
        private const val MAX_BYTES = 4096

        /**
         * Parse a delivered payload, or `null` when it is not one we can honour.
         */
        fun parse(bytes: ByteArray, safePath: (String?) -> String?): PushPayload? {
            // Reject empty or oversized deliveries before decoding so nothing larger than 4096
            // bytes is ever turned into a string.
            if (bytes.isEmpty() || bytes.size > MAX_BYTES) return null
            // Drop surrounding whitespace and NUL padding before decoding.
            val text = String(bytes, Charsets.UTF_8).trim { it.isWhitespace() || it == '\u0000' }
            val root = try {
                Json.decodeObject(text)
            } catch (_: JsonException) {
                return null
            }

            // Only version 1 is honoured. The value must equal 1.0 exactly, so any other or
            // missing version drops the payload.
            if (root["v"] != 1.0) return null
            val id = (root["id"] as? String)?.takeIf { ID.matches(it) } ?: return null
            val kind = (root["kind"] as? String)?.takeIf { KIND.matches(it) } ?: return null
            // A missing or non-string path reaches safePath as null.
            val path = safePath(root["path"] as? String)

            return PushPayload(id = id, kind = kind, path = path)
        }
    }
}
