package raltevio.wallet.verify

import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs one verification on background threads.
 *
 * A reader thread speaks the protocol. A sender thread dequeues frames and signs them. A bounded deadline
 * decides a session that never answers, which is the one case neither thread would ever end by itself. Every path to a
 * terminal state funnels through [end], which takes effect exactly once, no matter how many threads race to it.
 */
internal class VerifySession(
    private val opened: OpenedSession,
    private val key: SessionKey,
    private val camera: CameraDescription,
    private val model: String,
    private val listener: Listener,
    private val connect: (String) -> WebSocket = { WebSocket.connect(it, CONNECT_TIMEOUT_MILLIS) },
    private val deadlineMillis: Long = DEADLINE_MILLIS,
) {
    interface Listener {
        /** The hello is sent: frames are now accepted. */
        fun onOpen()

        /** A mid-session message that is not the result. */
        fun onMessage(message: ServerMessage)

        /** The session has ended, exactly once, for whatever reason. */
        fun onEnded(ending: Ending)
    }

    sealed interface Ending {
        /** The decided verdict. */
        data class Result(val pass: Boolean, val reason: String, val hint: ResultHint? = null) : Ending

        /** The session was stopped before a verdict arrived. */
        data object Stopped : Ending

        /** The stream broke, or the deadline passed, before a verdict arrived. */
        data class Lost(val cause: Exception) : Ending
    }

    companion object {
        // Timeout for opening the stream.
        const val CONNECT_TIMEOUT_MILLIS = 15_000

        // The whole attempt, for a session that neither passes nor closes.
        const val DEADLINE_MILLIS = 150_000L

        // Room for frames the sender is about to pick up, and no more.
        private const val QUEUE_CAPACITY = 4

        // How often the sender's wait re-checks for shutdown.
        private const val POLL_MILLIS = 200L
    }

    // Decoded once so every frame envelope reuses the bytes; the hello sends the string form.
    private val nonce = Base64Url.decode(opened.nonce)
    private val ended = AtomicBoolean(false)
    // Set only after the hello is sent, so offer drops frames captured before the server can
    // accept them.
    @Volatile private var open = false

    // A small bounded handoff that drops instead of blocking.
    private val frames = ArrayBlockingQueue<CapturedFrame>(QUEUE_CAPACITY)
    private val timer = Executors.newSingleThreadScheduledExecutor()

    /** The socket once it has connected, for closing from another thread. */
    @Volatile private var socket: WebSocket? = null

    /** Frames dropped because the handoff was full. */
    @Volatile
    var dropped: Int = 0
        private set

    fun start() {
        // Scheduled before the reader starts, so a connect or read that hangs is still ended after
        // deadlineMillis.
        timer.schedule({ end(Ending.Lost(IOException("the check took too long"))) }, deadlineMillis, TimeUnit.MILLISECONDS)
        Thread({ read() }, "verify-reader").start()
    }

    /** Hands a captured frame to the sender. Non-blocking: a full handoff drops the frame. */
    fun offer(frame: CapturedFrame) {
        if (!open || ended.get()) return
        // Never blocks the capture thread: with four frames already waiting, the new one is
        // counted and discarded.
        if (!frames.offer(frame)) dropped++
    }

    fun stop() = end(Ending.Stopped)

    private fun read() {
        try {
            val ws = connect(opened.streamUrl)
            socket = ws
            // A stop during connect found socket still null and could not close it, so the socket
            // is closed here instead.
            if (ended.get()) {
                ws.close()
                return
            }
            ws.sendText(Hello.encode(opened.nonce, model, camera))
            open = true
            Thread({ send(ws) }, "verify-sender").start()
            listener.onOpen()
            while (!ended.get()) {
                val text = ws.receiveText(ServerMessages.MAX_TEXT_BYTES)
                    ?: throw IOException("the stream closed before a result")
                when (val message = ServerMessages.parse(text)) {
                    is ServerMessage.Result ->
                        end(Ending.Result(message.pass, message.reason, message.hint))
                    else -> listener.onMessage(message)
                }
            }
        } catch (e: Exception) {
            // Closing our own socket unblocks the read, and that lands here too. Whoever ended the session already
            // recorded the real outcome, so a second ending simply loses the race.
            end(Ending.Lost(e))
        }
    }

    private fun send(ws: WebSocket) {
        var seq = 0L
        // Long.MIN_VALUE lets the first frame always pass the newer-than check.
        var lastTCaptureNs = Long.MIN_VALUE
        try {
            while (!ended.get()) {
                // The timed wait re-checks ended every 200 ms instead of blocking forever on an
                // empty queue.
                val frame = frames.poll(POLL_MILLIS, TimeUnit.MILLISECONDS) ?: continue
                // Skip frames that are not newer than the last one sent.
                if (frame.tCaptureNs <= lastTCaptureNs) continue
                val header = FrameHeader(
                    seq = seq,
                    tCaptureNs = frame.tCaptureNs,
                    displayRgb = frame.displayRgb,
                    exposureNs = frame.exposureNs,
                    iso = frame.iso,
                    whiteBalance = frame.whiteBalance,
                    processing = frame.processing,
                )
                val envelope = FrameEnvelope.encode(nonce, header, frame.jpeg, key::sign)
                // Signing may take time, so this check keeps a frame from going out after the
                // session ended.
                if (ended.get()) return
                ws.sendBinary(envelope)
                // seq advances only on frames actually sent, so sequence numbers stay contiguous
                // (0, 1, 2…) despite skipped or dropped frames.
                seq++
                lastTCaptureNs = frame.tCaptureNs
            }
        } catch (e: Exception) {
            end(Ending.Lost(e))
        }
    }

    // The one place a session reaches its terminal state, so a result racing a stop, or a network loss racing either,
    // can never produce two outcomes.
    private fun end(ending: Ending) {
        // Only the first caller gets past here; later endings from other threads return silently.
        if (!ended.compareAndSet(false, true)) return
        frames.clear()
        // Cancels the deadline so a finished session is not reported lost later.
        timer.shutdownNow()
        // Closing unblocks a reader waiting in receiveText. The listener is called last, after
        // every thread has been told to stop.
        socket?.close()
        listener.onEnded(ending)
    }
}
