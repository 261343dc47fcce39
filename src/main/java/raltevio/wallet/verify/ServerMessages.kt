/*
 * Turns one text message from the verification server into a ServerMessage, or throws
 * ProtocolException if the message is malformed. The text is decoded as a JSON object under a size
 * cap and dispatched on its `type`, and each branch checks its own fields. Numeric fields go
 * through channel or duration, which require whole numbers within a range. The feedback level
 * decides which types are accepted: below 1 or null, `seen` and `accepted` are refused as unknown
 * types and result hints are dropped, and `flash_soon` needs level 2.
 */
package raltevio.wallet.verify

import raltevio.wallet.net.Json
import raltevio.wallet.net.JsonException

/**
 * The wire format the verification server sends.
 */
object ServerMessages {

    /** The longest message text the server may send, handed to [Json.decodeObject]. */
    const val MAX_TEXT_BYTES = 4096

    /** The hint's `seen` value for a hand that was not in frame. */
    private const val NO_HAND = "no_hand"

    /**
     * The one-argument form parses at feedback level 2, so every type and result hints are
     * accepted.
     */
    @Throws(ProtocolException::class)
    fun parse(text: String): ServerMessage = parse(text, 2)

    /**
     * [feedback] is the feedback level of the connection: from 1 the server may send `seen`,
     * `accepted` and result hints, from 2 also `flash_soon`. Null allows none of them.
     */
    @Throws(ProtocolException::class)
    fun parse(text: String, feedback: Int?): ServerMessage {
        // For example, feedback 1 makes adaptive true and multiFlash false, so `seen` is accepted
        // while `flash_soon` is rejected.
        val adaptive = feedback != null && feedback >= 1
        val multiFlash = feedback != null && feedback >= 2
        val obj = try { Json.decodeObject(text, MAX_TEXT_BYTES) }
                  catch (e: JsonException) { throw ProtocolException("the server's message is not a JSON object", e) }
        val type = (obj["type"] as? String) ?: throw ProtocolException("the server's message has no type")
        return when (type) {
            "gesture" -> {
                val name = obj["gesture"] as? String ?: throw ProtocolException("a gesture message names no gesture")
                val gesture = Gesture.fromWire(name) ?: throw ProtocolException("unknown gesture '$name'")
                ServerMessage.Prompt(gesture, duration(obj, "window_ms"))
            }
            "seen" -> if (adaptive) ServerMessage.Seen(
                        obj["face"] as? Boolean ?: throw ProtocolException("a seen message has no 'face'"),
                        obj["hand"] as? Boolean ?: throw ProtocolException("a seen message has no 'hand'")
                    ) else throw ProtocolException("unknown message type '$type'")
            "flash" -> {
                val rgb = obj["rgb"] as? List<*> ?: throw ProtocolException("a flash names no colour")
                // Exactly three entries are needed for the destructuring below, and each goes
                // through channel, so one entry such as 12.5 or 300 fails the whole message.
                if (rgb.size != 3) throw ProtocolException("a flash colour has three channels")
                val (r, g, b) = rgb.map(::channel)
                ServerMessage.Flash(Rgb(r, g, b), duration(obj, "hold_ms"))
            }
            "flash_soon" ->
                if (multiFlash) ServerMessage.FlashSoon
                else throw ProtocolException("unknown message type '$type'")
            "accepted" -> {
                if (!adaptive) throw ProtocolException("unknown message type '$type'")
                val name = obj["gesture"] as? String
                    ?: throw ProtocolException("an accepted message names no gesture")
                ServerMessage.Accepted(Gesture.fromWire(name)
                    ?: throw ProtocolException("unknown gesture '$name'"))
            }
            "result" -> {
                val pass = obj["pass"] as? Boolean ?: throw ProtocolException("a result has no 'pass'")
                val reason = obj["reason"] as? String ?: throw ProtocolException("a result has no 'reason'")
                // Without adaptive feedback, a hint that is present is ignored rather than
                // rejected.
                ServerMessage.Result(pass, reason, if (adaptive) hint(obj["hint"]) else null)
            }
            "phase" -> {
                val name = obj["phase"] as? String
                    ?: throw ProtocolException("a phase message names no phase")
                ServerMessage.PhaseChange(Phase.fromWire(name)
                    ?: throw ProtocolException("unknown phase '$name'"))
            }
            else -> throw ProtocolException("unknown message type '$type'")
        }
    }

    /**
     * Builds an optional hint and returns null instead of throwing on anything it cannot read, so
     * a bad hint never fails its result. A string `quality` wins: when one is present, the gesture
     * fields are never read, even if the quality is unknown and null comes back.
     */
    private fun hint(value: Any?): ResultHint? {
        val obj = value as? Map<*, *> ?: return null
        (obj["quality"] as? String)?.let {
            return QualityHint.fromWire(it)?.let(ResultHint::Quality)
        }
        val name = obj["gesture"] as? String ?: return null
        val gesture = Gesture.fromWire(name) ?: return null
        // A missing `seen` gives a gesture hint with no seen value, and an unrecognised `seen`
        // name also gives null there instead of dropping the hint.
        val seen = when (val s = obj["seen"] as? String) {
            null -> null
            NO_HAND -> ResultHint.Seen.NoHand
            else -> Gesture.fromWire(s)?.let(ResultHint.Seen::Sign)
        }
        return ResultHint.Gesture(gesture, seen)
    }

    @Throws(ProtocolException::class)
    private fun channel(value: Any?): Int {
        // Only a Double passes this cast, so a number decoded as any other type is rejected.
        val n = value as? Double ?: throw ProtocolException("a colour channel is not a number")
        // Accepts whole values from 0 to 255. For example, 255.0 becomes 255, while 255.5 or -1.0
        // is rejected.
        if (n != Math.floor(n) || n < 0 || n > 255) throw ProtocolException("a colour channel is 0–255")
        return n.toInt()
    }

    @Throws(ProtocolException::class)
    private fun duration(obj: Map<String, Any?>, name: String): Int {
        val n = obj[name] as? Double ?: throw ProtocolException("'$name' is missing")
        // Zero is allowed. 10000.0 passes, while 10001.0 or 0.5 fails.
        if (n != Math.floor(n) || n < 0 || n > MAX_DURATION_MS) throw ProtocolException("'$name' is out of range")
        return n.toInt()
    }

    /** The longest duration, in ms, a `window_ms` or `hold_ms` may give. */
    private const val MAX_DURATION_MS = 10_000
}
