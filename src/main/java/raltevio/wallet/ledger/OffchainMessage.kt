package raltevio.wallet.ledger

import raltevio.wallet.verify.Base58

/**
 * Solana's off-chain message envelope, as the Ledger reads it: signing
 * domain, version, application domain, format, signer count, signer, body
 * length, and then the body.
 */
object OffchainMessage {

    const val VERSION = 0

    /** Printable ASCII and newlines only. */
    const val FORMAT_RESTRICTED_ASCII = 0

    /** Any UTF-8 text. */
    const val FORMAT_LIMITED_UTF8 = 1

    /** The size of the application domain field. */
    const val APPLICATION_DOMAIN_BYTES = 32

    /** The longest text [isPageText] accepts. */
    const val MAX_PAGE_TEXT_BYTES = 1212

    /**
     * The largest length the two-byte length field can hold.
     */
    private const val MAX_TEXT_BYTES = 65535
    private const val PUBLIC_KEY_BYTES = 32

    /** `\xffsolana offchain`, the prefix that keeps this from being a transaction. */
    val SIGNING_DOMAIN: ByteArray =
        byteArrayOf(0xff.toByte()) + "solana offchain".toByteArray(Charsets.US_ASCII)

    /** True if the text is not empty, short enough, and restricted ASCII. */
    fun isPageText(bytes: ByteArray): Boolean {
        // An empty text is refused as well as a long one.
        if (bytes.isEmpty() || bytes.size > MAX_PAGE_TEXT_BYTES) return false
        return isRestrictedAscii(bytes)
    }

    /**
     * Lays out [text] for signing by [signer].
     *
     * The format byte is [FORMAT_RESTRICTED_ASCII] when every byte of the body
     * is printable ASCII or a newline, and [FORMAT_LIMITED_UTF8] otherwise.
     */
    fun envelope(text: String, signer: String): ByteArray {
        val body = text.toByteArray(Charsets.UTF_8)

        require(body.isNotEmpty()) { "an off-chain message has a body" }
        require(body.size <= MAX_TEXT_BYTES) {
            "an off-chain message body is at most $MAX_TEXT_BYTES bytes"
        }

        val publicKey = Base58.decode32(signer)
        // Any other length cannot fill the 32-byte signer field.
        require(publicKey.size == PUBLIC_KEY_BYTES) { "the signer is not a public key" }

        // Limited UTF-8 only when the body is not restricted ASCII.
        val format = if (isRestrictedAscii(body)) FORMAT_RESTRICTED_ASCII else FORMAT_LIMITED_UTF8

        // The application domain is left all zeros.
        val applicationDomain = ByteArray(APPLICATION_DOMAIN_BYTES)

        // The header is 16 + 1 + 32 + 1 + 1 + 32 + 2 = 85 bytes before the body. The length is
        // little-endian, so a 300-byte body is written as 0x2C, 0x01.
        return SIGNING_DOMAIN +
            byteArrayOf(VERSION.toByte()) +
            applicationDomain +
            byteArrayOf(format.toByte(), 1) + // exactly one signer
            publicKey +
            byteArrayOf((body.size and 0xFF).toByte(), ((body.size shr 8) and 0xFF).toByte()) +
            body
    }

    /** True if every byte is printable ASCII or a newline. */
    fun isRestrictedAscii(bytes: ByteArray): Boolean =
        bytes.all {
            // Bytes are signed in Kotlin. The mask makes 0x80 and above read as 128..255, never as
            // negatives.
            val c = it.toInt() and 0xFF
            // Tab and carriage return fall outside this range, so text holding them is signed as
            // limited UTF-8.
            c == '\n'.code || c in 0x20..0x7E
        }
}
