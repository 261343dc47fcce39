package raltevio.wallet.verify

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

/**
 * The signed envelope a frame is carried in.
 */
object FrameEnvelope {
    const val SIGNATURE_BYTES = 64

    /**
     * `[4B header_len BE][header JSON][JPEG][signature]`.
     *
     * The signature covers the nonce followed by the header JSON and the JPEG; the nonce itself
     * is not written out.
     */
    fun encode(nonce: ByteArray, header: FrameHeader, jpeg: ByteArray, sign: (ByteArray) -> ByteArray): ByteArray {
        val headerJson = header.toJson().toByteArray(StandardCharsets.UTF_8)

        // The order is nonce, header, then JPEG. A verifier must rebuild the same bytes from a
        // nonce it already holds.
        val signedBytes = ByteArray(nonce.size + headerJson.size + jpeg.size)
        System.arraycopy(nonce, 0, signedBytes, 0, nonce.size)
        System.arraycopy(headerJson, 0, signedBytes, nonce.size, headerJson.size)
        System.arraycopy(jpeg, 0, signedBytes, nonce.size + headerJson.size, jpeg.size)

        val signature = sign(signedBytes)
        // This is checked before anything is written, so a signer of the wrong size fails the call
        // with no partial output.
        require(signature.size == SIGNATURE_BYTES) { "an Ed25519 signature is $SIGNATURE_BYTES bytes, not ${signature.size}" }

        // With a 200-byte header and a 10,000-byte JPEG, the output is 4 + 200 + 10,000 + 64 =
        // 10,268 bytes. The JPEG length follows from the total size.
        return ByteArrayOutputStream(4 + headerJson.size + jpeg.size + signature.size).apply {
            write(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(headerJson.size).array())
            write(headerJson)
            write(jpeg)
            write(signature)
        }.toByteArray()
    }
}
