package raltevio.wallet.portfolio

import java.io.IOException

/** Minimal HTTP seam. */
interface HttpTransport {
    /**
     * GET the url, returning the response body; failures throw IOException.
     */
    @Throws(IOException::class)
    fun get(url: String): String

    /** POST a JSON body, returning the response body. */
    @Throws(IOException::class)
    fun postJson(url: String, body: String): String
}
