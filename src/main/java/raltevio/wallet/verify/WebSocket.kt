package raltevio.wallet.verify

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * A minimal WebSocket client: text messages in and out, built on plain sockets
 * with the opening handshake done by hand, so the frames that follow it are read
 * off the same buffered stream.
 *
 * RFC 6455 rules honoured rather than assumed: every client frame is masked with
 * a fresh four-byte key, a close is sent before the socket is dropped, ping is
 * answered with pong, and a frame the protocol cannot use is refused rather than
 * guessed at. No extension is asked for, and one that shows up in the answer
 * anyway is treated as a failure.
 */
internal class WebSocket private constructor(
    private val socket: Socket,
    private val input: InputStream,
    private val output: OutputStream,
) : AutoCloseable {

    /** Whether the close has already been sent, so it is not sent twice. */
    @Volatile
    private var closed = false
    private val random = SecureRandom()

    /**
     * Serialises writes, so that a frame sent from one thread and a pong sent by
     * [receiveText] on another never interleave their header and payload bytes.
     */
    private val writeLock = Any()

    /** Sends one unfragmented text frame. */
    fun sendText(text: String) = sendFrame(OP_TEXT, text.toByteArray(Charsets.UTF_8))

    fun sendBinary(bytes: ByteArray) = sendFrame(OP_BINARY, bytes)

    /**
     * The next text message, or null when the server closed the stream in an
     * orderly way.
     *
     * Fragmented messages are reassembled here. Interleaved control frames are
     * answered or skipped where they occur, never allowed to corrupt the message
     * around them.
     */
    fun receiveText(maxBytes: Int): String? {
        val message = ByteArrayOutputStream()
        var collecting = false
        while (true) {
            val first = readByte()
            val second = readByte()
            val fin = first and 0x80 != 0
            val opcode = first and 0x0f
            // RFC 6455 §5.2: these bits name an extension, and this client asks
            // for none.
            if (first and 0x70 != 0) throw IOException("a frame uses an extension this client did not negotiate")
            // RFC 6455 §5.1: a server to client frame must not be masked.
            if (second and 0x80 != 0) throw IOException("a server frame is masked, which RFC 6455 forbids")
            var length = second and 0x7f
            when (length) {
                126 -> length = (readByte() shl 8) or readByte()
                127 -> {
                    var value = 0L
                    repeat(8) { value = (value shl 8) or readByte().toLong() }
                    if (value > maxBytes) throw IOException("a server frame is too large")
                    length = value.toInt()
                }
            }
            if (length > maxBytes) throw IOException("a server frame is too large")
            val payload = readFully(length)
            when (opcode) {
                OP_CONTINUATION -> {
                    if (!collecting) throw IOException("a continuation with nothing to continue")
                    if (message.size() + payload.size > maxBytes) throw IOException("a server message is too large")
                    message.write(payload)
                    if (fin) return message.toString(Charsets.UTF_8.name())
                }
                OP_TEXT -> {
                    if (collecting) throw IOException("a new message began inside a fragmented one")
                    if (message.size() + payload.size > maxBytes) throw IOException("a server message is too large")
                    message.write(payload)
                    if (fin) return message.toString(Charsets.UTF_8.name())
                    collecting = true
                }
                OP_BINARY ->
                    throw IOException("the server sent a binary message, which the protocol has none of")
                OP_CLOSE -> {
                    // Echo the close with its status code rather than simply
                    // dropping the socket.
                    runCatching { sendFrame(OP_CLOSE, payload.copyOfRange(0, minOf(2, payload.size))) }
                    closed = true
                    return null
                }
                OP_PING -> sendFrame(OP_PONG, payload)
                OP_PONG -> Unit
                else ->
                    // RFC 6455 §5.2: a frame we cannot name is failed, not
                    // guessed at.
                    throw IOException("unknown WebSocket opcode $opcode")
            }
        }
    }

    override fun close() {
        if (!closed) {
            closed = true
            runCatching { sendFrame(OP_CLOSE, ByteArray(0)) }
        }
        runCatching { socket.close() }
    }

    private fun sendFrame(opcode: Int, payload: ByteArray) {
        val mask = ByteArray(4).also(random::nextBytes)
        val header = ByteArrayOutputStream(14)
        header.write(0x80 or opcode) // FIN set: every frame is a whole message
        when {
            payload.size < 126 -> header.write(0x80 or payload.size)
            payload.size <= 0xffff -> {
                header.write(0x80 or 126)
                header.write(payload.size ushr 8)
                header.write(payload.size and 0xff)
            }
            else -> {
                header.write(0x80 or 127)
                val length = payload.size.toLong()
                for (shift in 56 downTo 0 step 8) header.write(((length ushr shift) and 0xff).toInt())
            }
        }
        header.write(mask)
        val masked = ByteArray(payload.size) { i -> (payload[i].toInt() xor mask[i and 3].toInt()).toByte() }
        synchronized(writeLock) {
            output.write(header.toByteArray())
            output.write(masked)
            output.flush()
        }
    }

    private fun readByte(): Int =
        input.read().also { if (it < 0) throw EOFException("the stream ended inside a frame") }

    private fun readFully(length: Int): ByteArray {
        val buffer = ByteArray(length)
        var filled = 0
        while (filled < length) {
            val read = input.read(buffer, filled, length - filled)
            if (read < 0) throw EOFException("the stream ended inside a frame")
            filled += read
        }
        return buffer
    }

    companion object {
        private const val OP_CONTINUATION = 0x0
        private const val OP_TEXT = 0x1
        private const val OP_BINARY = 0x2
        private const val OP_CLOSE = 0x8
        private const val OP_PING = 0x9
        private const val OP_PONG = 0xa

        /** Appended to the key to derive the expected handshake answer. */
        private const val GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

        /** Upper bound on the size of the handshake answer. */
        private const val MAX_HANDSHAKE_BYTES = 16 * 1024

        /**
         * Opens [url] and completes the opening handshake, with [timeoutMillis]
         * applying to the connect and to every read during the handshake.
         *
         * A cleartext stream is refused unless it goes to a local host.
         */
        fun connect(url: String, timeoutMillis: Int): WebSocket {
            val uri = URI(url)
            val host = uri.host ?: throw IOException("the stream URL has no host")
            val secure = when (uri.scheme?.lowercase()) {
                "wss" -> true
                "ws" -> {
                    if (host !in setOf("127.0.0.1", "localhost", "::1", "[::1]"))
                        throw IOException("refusing a stream to $host without TLS")
                    false
                }
                else -> throw IOException("the stream URL is not a WebSocket URL")
            }
            val port = if (uri.port > 0) uri.port else if (secure) 443 else 80
            val base: Socket = if (secure) {
                val raw = Socket().also { it.connect(InetSocketAddress(host, port), timeoutMillis) }
                val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, host, port, true) as SSLSocket
                // Name the host we mean, so the server presents the certificate
                // for that host and it is checked against it.
                val params = ssl.sslParameters
                params.endpointIdentificationAlgorithm = "HTTPS"
                params.serverNames = listOf(SNIHostName(host))
                ssl.sslParameters = params
                ssl.soTimeout = timeoutMillis
                ssl.startHandshake()
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.session)) {
                    ssl.close()
                    throw IOException("the stream's certificate is not for $host")
                }
                ssl
            } else {
                Socket().also { it.connect(InetSocketAddress(host, port), timeoutMillis) }
            }
            try {
                base.soTimeout = timeoutMillis
                val input = BufferedInputStream(base.getInputStream())
                val output = base.getOutputStream()

                val key = Base64.getEncoder().encodeToString(ByteArray(16).also(SecureRandom()::nextBytes))
                val path = uri.rawPath.takeUnless { it.isNullOrEmpty() }.orEmpty().let { if (it.isEmpty()) "/" else it }
                val query = uri.rawQuery?.let { "?$it" }.orEmpty()
                val request = buildString {
                    append("GET $path$query HTTP/1.1\r\n")
                    append("Host: ${if (uri.port > 0) "$host:$port" else host}\r\n")
                    append("Upgrade: websocket\r\n")
                    append("Connection: Upgrade\r\n")
                    append("Sec-WebSocket-Key: $key\r\n")
                    append("Sec-WebSocket-Version: 13\r\n")
                    append("\r\n")
                }
                output.write(request.toByteArray(Charsets.US_ASCII))
                output.flush()

                val head = readHead(input)
                val lines = head.split("\r\n")
                val status = lines.first().split(*charArrayOf(' ')).getOrNull(1)
                if (status != "101") throw IOException("the stream refused the upgrade (${status ?: "no status"})")

                val headers = lines.drop(1).mapNotNull { line ->
                    val colon = line.indexOf(':')
                    if (colon <= 0) null else line.substring(0, colon).trim().lowercase() to line.substring(colon + 1).trim()
                }.toMap()
                // RFC 6455 §4.2.2: the answer is derived from our key, so an
                // answer to someone else's handshake fails here.
                val expected = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest(("$key$GUID").toByteArray(Charsets.US_ASCII)))
                if (headers["sec-websocket-accept"] != expected)
                    throw IOException("the stream's handshake answer is wrong")
                if (headers["sec-websocket-extensions"] != null)
                    throw IOException("the stream negotiated an extension nobody asked for")

                // Handshake done: reads from here on block without a timeout.
                base.soTimeout = 0
                return WebSocket(base, input, output)
            } catch (e: IOException) {
                runCatching { base.close() }
                throw e
            }
        }

        /** Everything before the blank line that ends an HTTP header block. */
        private fun readHead(input: InputStream): String {
            val head = ByteArrayOutputStream()
            val terminator = "\r\n\r\n".toByteArray(Charsets.US_ASCII)
            var matched = 0
            while (matched < 4) {
                val byte = input.read()
                if (byte < 0) throw EOFException("the stream closed during the handshake")
                head.write(byte)
                if (head.size() > MAX_HANDSHAKE_BYTES) throw IOException("the handshake answer is too long")
                matched = if (byte.toByte() == terminator[matched]) matched + 1
                else if (byte.toByte() == terminator[0]) 1 else 0
            }
            return head.toString(Charsets.ISO_8859_1.name()).trimEnd()
        }
    }
}
