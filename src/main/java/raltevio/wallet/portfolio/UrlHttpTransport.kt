/*
 * Sends HTTPS GET and JSON POST requests through HttpURLConnection and returns the response body
 * as text. Both public methods go through request, where a null body means GET and any other body
 * means a UTF-8 JSON POST. A 2xx status returns the body, and any other status becomes an
 * HttpStatusException.
 */
package raltevio.wallet.portfolio

import raltevio.wallet.net.readAtMost
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class UrlHttpTransport(
    private val connectTimeoutMillis: Int = DEFAULT_TIMEOUT_MILLIS,
    private val readTimeoutMillis: Int = DEFAULT_TIMEOUT_MILLIS,
) : HttpTransport {
    override fun get(url: String): String = request(url, body = null)

    override fun postJson(url: String, body: String): String = request(url, body)

    private fun request(url: String, body: String?): String {
        // The scheme check runs before any connection is opened, so plain http and every other
        // scheme fail with IOException.
        if (!url.startsWith("https://")) {
            throw IOException("refusing a request that is not https: $url")
        }
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = connectTimeoutMillis
            connection.readTimeout = readTimeoutMillis
            connection.setRequestProperty("Accept", "application/json")
            // With redirects off, a 3xx reply falls into the non-2xx path below and is thrown
            // rather than followed.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading the status sends the request, so the POST body must already be written by
            // this point.
            val code = connection.responseCode
            val stream = if (code in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
                    ?: throw HttpStatusException(code, "HTTP $code from $url")
            }
            val responseText = stream.use { input ->
                // Only a bounded amount of the response is buffered.
                input.readAtMost(MAX_RESPONSE_BYTES).toString(Charsets.UTF_8)
            }
            // The error message keeps at most 300 characters of the body.
            if (code !in 200..299) {
                throw HttpStatusException(code, "HTTP $code from $url: ${responseText.take(MAX_ERROR_BODY)}")
            }
            return responseText
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val DEFAULT_TIMEOUT_MILLIS = 15_000
        const val MAX_ERROR_BODY = 300
        /** Largest response the client will buffer. */
        const val MAX_RESPONSE_BYTES = 8 * 1024 * 1024
    }
}
