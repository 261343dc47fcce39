package raltevio.wallet.platform

import java.net.URI
import java.net.URISyntaxException

/**
 * Console and load-failure lines of the wallet browser, kept in a ring on the device. URL queries and
 * fragments and cookie values are left out of what is kept.
 */
object PageLog {

    /** The LogCat tag. */
    const val TAG = "RaltevioWeb"

    /** How many lines the ring keeps. */
    const val RECENT = 50

    /** One retained line: when, where it came from, whether it was a warning, and the line. */
    data class Entry(
        val atMillis: Long,
        val surface: String?,
        val warning: Boolean,
        val text: String,
    )

    /** The most recent [capacity] lines, oldest first. */
    class Recent(private val capacity: Int) {
        private val lines = ArrayDeque<Entry>()

        @Synchronized
        fun add(entry: Entry) {
            lines.addLast(entry)
            while (lines.size > capacity) lines.removeFirst()
        }

        @Synchronized
        fun entries(): List<Entry> = lines.toList()

        @Synchronized
        fun clear() = lines.clear()
    }

    val recent: Recent = Recent(RECENT)

    /** Retain one pre-normalized surface line. */
    fun record(surface: String?, text: String, warning: Boolean = true, now: Long = System.currentTimeMillis()) {
        recent.add(Entry(now, surface, warning, text))
    }

    /**
     * Whether a console message is logged: warnings and errors always, everything else only on a
     * debuggable build.
     */
    fun logs(level: Level, debuggable: Boolean): Boolean =
        debuggable || level == Level.WARNING || level == Level.ERROR

    /**
     * Console text is complete only on debuggable builds. Release builds keep the level and the
     * source coordinate.
     */
    fun console(level: Level, source: String?, line: Int, message: String?, debuggable: Boolean): String {
        val head = "console ${level.name.lowercase()} ${where(source)}:$line"
        if (!debuggable) return head
        val text = (message ?: "").replace('\n', ' ')
        return "$head ${if (text.length > MAX_MESSAGE) text.take(MAX_MESSAGE) + "" else text}"
    }

    /**
     * The console line retained in the ring, on any build: the message with the query and fragment of
     * every address dropped, cut to [MAX_MESSAGE] characters.
     */
    fun consoleKept(level: Level, source: String?, line: Int, message: String?): String {
        val text = scrub((message ?: "").replace('\n', ' '))
        val kept = if (text.length > MAX_MESSAGE) text.take(MAX_MESSAGE) + "" else text
        return "console ${level.name.lowercase()} ${where(source)}:$line $kept"
    }

    /** Longest message text kept. */
    const val MAX_MESSAGE = 1000

    fun scrub(text: String): String =
        URL_TAIL.replace(text) { it.groupValues[1] + "" }

    // An http(s) address followed by a query or fragment; group 1 is the part before it.
    private val URL_TAIL = Regex("(https?://[^\\s?#\"'<>]+)[?#][^\\s\"'<>]*")

    /** A cookie header's names, values dropped. */
    fun cookieNames(header: String?): List<String> =
        (header ?: "").split(';')
            .map { it.substringBefore('=').trim() }
            .filter { it.isNotEmpty() }

    /**
     * Host, port and path for an http(s) address, the scheme for anything else, "?" where there is
     * nothing to read. Queries and fragments are dropped.
     */
    fun where(url: String?): String {
        if (url.isNullOrEmpty()) return "?"
        val uri = try {
            URI(url)
        } catch (_: URISyntaxException) {
            return "?"
        }
        val scheme = uri.scheme?.lowercase() ?: return "?"
        if (scheme != "https" && scheme != "http") return "$scheme:"
        val host = uri.host ?: return "?"
        val port = if (uri.port == -1) "" else ":${uri.port}"
        return host + port + (uri.rawPath ?: "")
    }

    /** A load failure line; "(page)" marks the main frame. */
    fun loadFailed(mainFrame: Boolean, code: Int, description: String?, url: String?): String =
        "load failed${if (mainFrame) " (page)" else ""} $code ${description ?: ""} ${where(url)}"

    /** An HTTP error line with the response status; "(page)" marks the main frame. */
    fun httpError(mainFrame: Boolean, status: Int, url: String?): String =
        "http $status${if (mainFrame) " (page)" else ""} ${where(url)}"

    enum class Level { TIP, LOG, DEBUG, WARNING, ERROR }
}
