package raltevio.wallet.net

/**
 * The app's JSON: objects decode to `Map<String, Any?>`, arrays to `List<Any?>`, numbers to
 * `Double`, and `true`/`false`/`null` to themselves.
 *
 * Decoding refuses anything that is not one complete JSON object, so a caller never works on a
 * half-read answer.
 */
object Json {
    /** The longest text [decodeObject] reads when the caller names no limit. */
    const val MAX_TEXT_BYTES = 1_048_576

    /** [value] as JSON text: maps keep their order, numbers print as they are. */
    fun encode(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    @Throws(JsonException::class)
    fun decodeObject(text: String): Map<String, Any?> = decodeObject(text, MAX_TEXT_BYTES)

    /** Decodes [text], which must be a JSON object of at most [maxBytes] UTF-8 bytes. */
    @Throws(JsonException::class)
    fun decodeObject(text: String, maxBytes: Int): Map<String, Any?> {
        if (text.toByteArray().size > maxBytes) throw JsonException("the JSON is longer than $maxBytes bytes")
        val reader = Reader(text)
        reader.space()
        if (reader.peek() != '{') throw JsonException("the JSON is not an object")
        @Suppress("UNCHECKED_CAST")
        val value = reader.value() as Map<String, Any?>
        reader.space()
        if (!reader.done()) throw JsonException("text after the JSON object")
        return value
    }

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> quote(out, value)
            is Boolean -> out.append(value)
            is Double, is Float -> {
                val d = (value as Number).toDouble()
                require(d.isFinite()) { "JSON has no $d" }
                if (d == Math.floor(d) && Math.abs(d) < 1e15) out.append(d.toLong()) else out.append(d)
            }
            is Number -> out.append(value)
            is UInt, is ULong, is UByte, is UShort -> out.append(value.toString())
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { i, (k, v) ->
                    if (i > 0) out.append(',')
                    quote(out, k.toString())
                    out.append(':')
                    write(out, v)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { i, v -> if (i > 0) out.append(','); write(out, v) }
                out.append(']')
            }
            is Array<*> -> write(out, value.asList())
            else -> throw IllegalArgumentException("JSON has no ${value::class.java.simpleName}")
        }
    }

    private fun quote(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> if (c < ' ' || c == '\u2028' || c == '\u2029') {
                    out.append("\\u").append(String.format("%04x", c.code))
                } else {
                    out.append(c)
                }
            }
        }
        out.append('"')
    }

    private class Reader(private val s: String) {
        private var i = 0
        private var depth = 0

        fun done() = i >= s.length
        fun peek(): Char = if (i < s.length) s[i] else throw JsonException("the JSON ends early")
        fun space() { while (i < s.length && s[i] in " \t\r\n") i++ }

        fun value(): Any? {
            space()
            return when (val c = peek()) {
                '{' -> nested { obj() }
                '[' -> nested { array() }
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c in '0'..'9') number() else throw JsonException("unexpected '$c' at $i")
            }
        }

        private fun <T> nested(read: () -> T): T {
            if (++depth > MAX_DEPTH) throw JsonException("the JSON nests too deep")
            return read().also { depth-- }
        }

        private fun obj(): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            i++
            space()
            if (peek() == '}') { i++; return map }
            while (true) {
                space()
                if (peek() != '"') throw JsonException("a key is not a string at $i")
                val key = string()
                space()
                expect(':')
                map[key] = value()
                space()
                when (peek()) {
                    ',' -> i++
                    '}' -> { i++; return map }
                    else -> throw JsonException("expected ',' or '}' at $i")
                }
            }
        }

        private fun array(): List<Any?> {
            val list = ArrayList<Any?>()
            i++
            space()
            if (peek() == ']') { i++; return list }
            while (true) {
                list.add(value())
                space()
                when (peek()) {
                    ',' -> i++
                    ']' -> { i++; return list }
                    else -> throw JsonException("expected ',' or ']' at $i")
                }
            }
        }

        private fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                val c = peek()
                i++
                when {
                    c == '"' -> return out.toString()
                    c == '\\' -> {
                        val e = peek()
                        i++
                        when (e) {
                            '"', '\\', '/' -> out.append(e)
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000c')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                if (i + 4 > s.length) throw JsonException("the JSON ends early")
                                out.append(s.substring(i, i + 4).toIntOrNull(16)?.toChar()
                                    ?: throw JsonException("a bad \\u escape at $i"))
                                i += 4
                            }
                            else -> throw JsonException("a bad escape at $i")
                        }
                    }
                    c < ' ' -> throw JsonException("a control character in a string at $i")
                    else -> out.append(c)
                }
            }
        }

        private fun number(): Double {
            val start = i
            if (s[i] == '-') i++
            while (i < s.length && (s[i].isDigit() || s[i] in ".eE+-")) i++
            val text = s.substring(start, i)
            if (!NUMBER.matches(text)) throw JsonException("'$text' is not a number")
            return text.toDouble()
        }

        private fun word(word: String, value: Any?): Any? {
            if (!s.startsWith(word, i)) throw JsonException("unexpected text at $i")
            i += word.length
            return value
        }

        private fun expect(c: Char) {
            if (peek() != c) throw JsonException("expected '$c' at $i")
            i++
        }
    }

    private const val MAX_DEPTH = 64
    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
}

/** A JSON text, or a field in it, that is not what the reader needs. */
class JsonException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The string at [key]; missing or of another type is a [JsonException]. */
@Throws(JsonException::class)
fun Map<String, Any?>.requireString(key: String): String =
    this[key] as? String ?: throw JsonException("'$key' is not a string")

/** The string at [key], or null when it is missing, null or of another type. */
fun Map<String, Any?>.optionalString(key: String): String? = this[key] as? String

/** The same as [Map.optionalString], for callers that hand the map in. */
@JvmName("optionalStringOf")
fun optionalString(map: Map<String, Any?>, key: String): String? = map.optionalString(key)

/** The whole number at [key]; a fraction or a value past Int is a [JsonException]. */
@Throws(JsonException::class)
fun Map<String, Any?>.requireInt(key: String): Int {
    val n = this[key] as? Double ?: throw JsonException("'$key' is not a number")
    if (n != Math.floor(n) || n < Int.MIN_VALUE || n > Int.MAX_VALUE) throw JsonException("'$key' is not a whole number")
    return n.toInt()
}

/** The object at [key]. */
@Throws(JsonException::class)
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.requireObject(key: String): Map<String, Any?> =
    this[key] as? Map<String, Any?> ?: throw JsonException("'$key' is not an object")

/** The list of objects at [key]; any element that is not an object is a [JsonException]. */
@Throws(JsonException::class)
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.objectList(key: String): List<Map<String, Any?>> {
    val list = this[key] as? List<*> ?: throw JsonException("'$key' is not a list")
    return list.map { it as? Map<String, Any?> ?: throw JsonException("'$key' holds something that is not an object") }
}

/** A token amount in base units at [key]: a decimal string of a u64, as the backend writes amounts. */
@Throws(JsonException::class)
fun Map<String, Any?>.baseUnits(key: String): ULong {
    val text = this[key] as? String ?: throw JsonException("'$key' is not an amount string")
    if (!DIGITS.matches(text)) throw JsonException("'$key' is not a whole amount")
    return text.toULongOrNull() ?: throw JsonException("'$key' is past the largest amount")
}

private val DIGITS = Regex("(0|[1-9][0-9]*)")
