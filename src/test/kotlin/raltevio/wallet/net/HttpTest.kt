/*
 * Runs Http against a JDK HttpServer bound to loopback on port 0, so the system picks a free port,
 * and the base URL is built from that port plus /v1. For that reason answers are registered under
 * /v1 while calls name only the rest of the path. Each test registers its canned answers, starts
 * the server, and stop() closes it afterwards. The tests cover error bodies read into Rejected
 * fields, a non-object answer as Malformed, numbers read as Double, and plaintext to a remote host
 * refused.
 */
package raltevio.wallet.net

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The platform client against a plain loopback server: answers, error bodies and refusals. */
class HttpTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val http by lazy { Http(Endpoints("http://127.0.0.1:${server.address.port}/v1")) }

    private fun answer(path: String, status: Int, body: String) {
        server.createContext(path) { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Returns the Rejected exception and lets any other one fail the test; fail already throws, so
     * the AssertionError only gives the try a value.
     */
    private fun rejected(call: () -> Unit): ApiException.Rejected =
        try { call(); fail("no exception"); throw AssertionError() } catch (e: ApiException.Rejected) { e }

    @Test
    fun errorBodyBecomesRejectedWithItsFields() {
        answer("/v1/refuse", 409, """{"error_code":"TAKEN","detail":"that name is taken","metadata":{"reason":"name","n":2}}""")
        answer("/v1/bare", 500, "not json")
        server.start()
        val e = rejected { http.postJson("/refuse", mapOf("a" to 1)) }
        assertEquals(409, e.status)
        assertEquals("TAKEN", e.errorCode)
        assertEquals("that name is taken", e.detail)
        assertEquals("name", e.reason)
        // Numbers are read as Double, so metadata n of 2 comes back as 2.0.
        assertEquals(2.0, e.metadata!!["n"])
        // A 500 with a non-JSON body is still Rejected, with its status but no error code.
        val bare = rejected { http.getJsonWithSession("/bare", null) }
        assertEquals(500, bare.status)
        assertNull(bare.errorCode)
    }

    @Test
    fun answerThatIsNotAnObjectIsMalformed() {
        answer("/v1/list", 200, "[1,2]")
        answer("/v1/ok", 200, """{"n":3,"s":"x\u0041","l":[true,null]}""")
        server.start()
        try {
            http.postJson("/list", emptyMap())
            fail("a list was taken for an object")
        } catch (e: ApiException.Malformed) {
            assertTrue(e.cause is JsonException)
        }
        assertEquals(mapOf("n" to 3.0, "s" to "xA", "l" to listOf(true, null)), http.postJson("/ok", emptyMap()))
    }

    @Test
    fun plaintextToAnotherHostIsRefusedBeforeSending() {
        try {
            // No server runs for this host: http to a non-loopback host throws
            // IllegalArgumentException before anything is sent.
            Http(Endpoints("http://example.org/v1")).postJson("/x", emptyMap())
            fail("sent without TLS")
        } catch (e: IllegalArgumentException) {
            assertTrue(e.message!!.contains("without TLS"))
        }
    }
}
