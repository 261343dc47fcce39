// Stand-in servers (stubs/server): the face check's stream. The JDK's HttpsServer can't
// hand a socket over after an upgrade, so this is a small RFC 6455 server of its own on the servers'
// certificate, at a port of 127.0.0.1 that the session's stream_url names. The check is a service
// that is not rebuilt: it reads the hello, asks for a gesture, checks each frame's signature
// against the session's client key (over the nonce, the header JSON and the JPEG) and its sequence,
// and answers a result from what it got: a pass after enough good frames, a failure on the first
// frame that is not one.
package stubs.server

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.net.URI
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import raltevio.wallet.net.Json

object VerifyStream {
    /** The port the stream listens on, once [listen] has run. */
    @Volatile var port = 0
        private set

    /** Listens for streams; [find] gives the session a stream path and token are for. */
    fun listen(ssl: SSLContext, find: (String, String) -> Verification.Session?) {
        val server = ssl.serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress())
        port = server.localPort
        thread(isDaemon = true, name = "verify stream") {
            while (true) {
                val socket = server.accept()
                thread(isDaemon = true, name = "verify stream session") {
                    socket.use { runCatching { serve(it, find) } }
                }
            }
        }
    }

    /**
     * The host's part: the app's WebSocket asks `HttpsURLConnection.getDefaultHostnameVerifier()`, which
     * on Android checks the certificate's DNS names against the host and on the JDK refuses every
     * host. This gives the JVM Android's check.
     */
    fun checkHostNames() {
        HttpsURLConnection.setDefaultHostnameVerifier { host, session ->
            runCatching {
                (session.peerCertificates.first() as X509Certificate).subjectAlternativeNames.orEmpty()
                    .any { it[0] == DNS_NAME && (it[1] as String).equals(host, ignoreCase = true) }
            }.getOrDefault(false)
        }
    }

    private fun serve(socket: Socket, find: (String, String) -> Verification.Session?) {
        socket.soTimeout = TIMEOUT_MILLIS
        val input = BufferedInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        val lines = head(input).split("\r\n")
        val target = runCatching { URI(lines.first().split(' ')[1]) }.getOrNull()
        val headers = lines.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':', "").trim() }
        val id = target?.path?.let { PATH.matchEntire(it)?.groupValues?.get(1) }
        val token = target?.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("token=") }?.substringAfter('=')
        val key = headers["sec-websocket-key"]
        val session = if (id != null && token != null) synchronized(VerifyStream) {
            find(id, token)?.takeIf { !it.streaming }?.also { it.streaming = true }
        } else null
        if (session == null || !headers["upgrade"].equals("websocket", ignoreCase = true) || key == null || headers["sec-websocket-version"] != "13") {
            output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + GUID).toByteArray()))
        output.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        output.flush()
        Check(session, Frames(input, output)).run()
    }

    /** The request's header block, up to the blank line. */
    private fun head(input: InputStream): String {
        val head = ByteArrayOutputStream()
        while (!head.toString(Charsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) throw EOFException("the stream closed during the handshake")
            head.write(b)
            if (head.size() > MAX_HEAD) throw IOException("the handshake is too long")
        }
        return head.toString(Charsets.ISO_8859_1).trimEnd()
    }

    /** One check over its stream. */
    private class Check(private val session: Verification.Session, private val ws: Frames) {
        private val nonce = B64Url.encode(session.nonce)

        fun run() {
            val hello = (ws.next() as? String)?.let { runCatching { Json.decodeObject(it) }.getOrNull() }
            if (hello?.get("type") != "hello" || hello["nonce"] != nonce) {
                ws.close(POLICY_VIOLATION)
                return
            }
            val gesture = GESTURES.random()
            ws.text(mapOf("type" to "gesture", "gesture" to gesture, "window_ms" to WINDOW_MILLIS))
            var good = 0
            while (good < FRAMES_NEEDED) {
                val message = ws.next() ?: return
                val frame = message as? ByteArray ?: return finish(false, "protocol")
                if (!signed(frame, seq = good.toLong())) return finish(false, "capture_integrity")
                if (++good == 1) ws.text(mapOf("type" to "seen", "face" to true, "hand" to true))
            }
            ws.text(mapOf("type" to "accepted", "gesture" to gesture))
            finish(true, "ok")
        }

        /** Whether [frame] is `[u32 header length][header][JPEG][signature]` with the next [seq], signed by the session's key. */
        private fun signed(frame: ByteArray, seq: Long): Boolean {
            if (frame.size < 4 + 2 + 64) return false
            val headerLength = ByteBuffer.wrap(frame, 0, 4).int
            if (headerLength < 2 || headerLength > frame.size - 4 - 64 - 2) return false
            val header = frame.copyOfRange(4, 4 + headerLength)
            val jpeg = frame.copyOfRange(4 + headerLength, frame.size - 64)
            val fields = runCatching { Json.decodeObject(String(header, Charsets.UTF_8)) }.getOrNull() ?: return false
            if (fields["seq"] != seq.toDouble() || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) return false
            return Crypto.verify(session.clientKey, session.nonce + header + jpeg, frame.copyOfRange(frame.size - 64, frame.size))
        }

        /** Records the verdict, tells the client, and waits for its close. */
        private fun finish(pass: Boolean, reason: String) {
            session.reason = reason
            session.passed = pass
            ws.text(mapOf("type" to "result", "pass" to pass, "reason" to reason))
            while (ws.next() != null) Unit
        }
    }

    /** RFC 6455 frames: the client's masked ones in, the server's unmasked ones out. */
    private class Frames(private val input: InputStream, private val output: OutputStream) {
        /** The next text (a String) or binary (a ByteArray) message; null once the client closed. */
        fun next(): Any? {
            while (true) {
                val first = byte()
                val second = byte()
                if (first and 0x80 == 0 || first and 0x70 != 0 || second and 0x80 == 0) throw IOException("a frame this server does not take")
                var length = (second and 0x7f).toLong()
                if (length == 126L) length = ((byte() shl 8) or byte()).toLong()
                else if (length == 127L) length = (0 until 8).fold(0L) { v, _ -> (v shl 8) or byte().toLong() }
                if (length > MAX_FRAME) throw IOException("a frame is too large")
                val mask = ByteArray(4) { byte().toByte() }
                val payload = ByteArray(length.toInt()) { (byte() xor mask[it and 3].toInt()).toByte() }
                when (first and 0x0f) {
                    TEXT -> return String(payload, Charsets.UTF_8)
                    BINARY -> return payload
                    CLOSE -> {
                        runCatching { send(CLOSE, payload.copyOf(minOf(2, payload.size))) }
                        return null
                    }
                    PING -> send(PONG, payload)
                    PONG -> Unit
                    else -> throw IOException("opcode ${first and 0x0f} is not taken here")
                }
            }
        }

        fun text(message: Map<String, Any?>) = send(TEXT, Json.encode(message).toByteArray())

        fun close(code: Int) = send(CLOSE, byteArrayOf((code shr 8).toByte(), code.toByte()))

        private fun send(opcode: Int, payload: ByteArray) {
            val head = ByteArrayOutputStream()
            head.write(0x80 or opcode)
            when {
                payload.size < 126 -> head.write(payload.size)
                payload.size <= 0xffff -> { head.write(126); head.write(payload.size shr 8); head.write(payload.size and 0xff) }
                else -> { head.write(127); for (shift in 56 downTo 0 step 8) head.write((payload.size.toLong() ushr shift).toInt() and 0xff) }
            }
            synchronized(this) {
                output.write(head.toByteArray() + payload)
                output.flush()
            }
        }

        private fun byte(): Int = input.read().also { if (it < 0) throw EOFException("the stream ended inside a frame") }
    }

    private const val DNS_NAME = 2
    private const val GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
    private val PATH = Regex("/v1/verification/biometric/sessions/([A-Za-z0-9-]{1,64})/stream")
    private val GESTURES = listOf("open_palm", "fingers_1", "fingers_2", "fingers_3", "touch_nose", "fist", "thumbs_up")
    private const val TIMEOUT_MILLIS = 150_000
    private const val MAX_HEAD = 16 * 1024
    private const val MAX_FRAME = 4L * 1024 * 1024
    private const val WINDOW_MILLIS = 4000
    private const val FRAMES_NEEDED = 3
    private const val POLICY_VIOLATION = 1008
    private const val TEXT = 0x1
    private const val BINARY = 0x2
    private const val CLOSE = 0x8
    private const val PING = 0x9
    private const val PONG = 0xa
}
