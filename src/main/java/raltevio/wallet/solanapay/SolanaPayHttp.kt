/*
 * Blocking HTTP access for Solana Pay requests: a GET and a JSON POST, each returning an
 * HttpAnswer.
 */
package raltevio.wallet.solanapay

import java.io.IOException
import java.net.URISyntaxException

interface SolanaPayHttp {
    @Throws(IOException::class, URISyntaxException::class)
    fun get(url: String): HttpAnswer

    @Throws(IOException::class, URISyntaxException::class)
    fun postJson(
        url: String,
        body: String,
    ): HttpAnswer
}
