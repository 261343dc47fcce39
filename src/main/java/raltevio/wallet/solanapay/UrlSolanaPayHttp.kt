/*
 * Both calls go through one private request method, which refuses any URL not starting with https,
 * opens an HttpURLConnection with timeouts, no redirects and no caches, posts the body as UTF-8
 * JSON when there is one, and returns the status with a size-capped body. The connection is always
 * disconnected, even when reading fails.
 */
package raltevio.wallet.solanapay

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI

/**
 * Fetches over HTTPS only, without following redirects or using caches.
 */
class UrlSolanaPayHttp(
    private val timeoutMillis: Int = TIMEOUT_MILLIS,
) : SolanaPayHttp {

    override fun get(url: String): HttpAnswer = request(url, body = null)

    override fun postJson(url: String, body: String): HttpAnswer = request(url, body = body)

    /**
     * A null body makes a GET; any non-null body, even an empty one, makes a POST.
     */
    private fun request(url: String, body: String?): HttpAnswer {
        if (!url.startsWith("https://")) {
            throw IOException("refusing a request that is not https")
        }

        val connection = URI(url).toURL().openConnection() as HttpURLConnection

        try {
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            // A 3xx answer is returned with its own status and is not followed.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")

            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }

            val status = connection.responseCode

            // An error status carries an answer too, so the body is read from whichever stream it arrived on.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // The stream can be null when there is no body, and then the text is empty.
            val text = stream?.use(::readCapped).orEmpty()

            return HttpAnswer(status = status, body = text)
        } finally {
            connection.disconnect()
        }
    }

    private fun readCapped(stream: InputStream): String {
        val collected = ByteArrayOutputStream()
        val buffer = ByteArray(BUFFER_BYTES)

        while (true) {
            val read = stream.read(buffer)

            if (read < 0) break

            collected.write(buffer, 0, read)

            // Checked after each chunk, so exactly 65,536 bytes pass and 65,537 fail.
            if (collected.size() > MAX_BODY_BYTES) {
                throw IOException("the answer is larger than a transaction request needs")
            }
        }

        return collected.toString(Charsets.UTF_8.name())
    }

    private companion object {
        const val TIMEOUT_MILLIS = 10_000

        /**
         * The most of an answer that is read.
         */
        const val MAX_BODY_BYTES = 64 * 1024

        const val BUFFER_BYTES = 8 * 1024
    }
}
