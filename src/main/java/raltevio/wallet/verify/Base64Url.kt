package raltevio.wallet.verify

import java.util.Base64

/** URL-safe base64 alphabet without padding (RFC 4648 §5). */
object Base64Url {
    fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    /**
     * Throws IllegalArgumentException on '+' or '/'; padding is optional here.
     */
    fun decode(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
}
