/*
 * Keeps one push subscription record on disk. The record holds the endpoint and its keys, what was
 * last published, the last failure, the last wake time and a vapid value. The data is stored as
 * tab-separated name and value lines in a single file. Every public method holds a lock shared by
 * all instances, so concurrent callers are serialized. Each update reads the whole record, changes
 * a copy and writes the full record back. A missing or unreadable file and any absent names read
 * back as null, or 0 for the wake time.
 */
package raltevio.wallet.push

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PushEndpointStore(
    private val directory: File,
) {
    /**
     * These defaults are also what readLocked returns when there is no file, so lastWakeMillis of
     * 0 means no wake has been recorded.
     */
    data class Record(
        val endpoint: String? = null,
        val p256dh: String? = null,
        val auth: String? = null,
        val publishedEndpoint: String? = null,
        val publishedKey: String? = null,
        val publishedIdentity: String? = null,
        val failure: String? = null,
        val lastWakeMillis: Long = 0L,
        val vapid: String? = null,
    )

    fun read(): Record = synchronized(LOCK) { readLocked() }

    fun rememberEndpoint(
        endpoint: String,
        p256dh: String?,
        auth: String?,
    ) {
        synchronized(LOCK) {
            val current = readLocked()
            // The published fields are kept here, so needsPublishing compares the new endpoint
            // against what was last sent.
            write(current.copy(endpoint = endpoint, p256dh = p256dh, auth = auth, failure = null))
        }
    }

    fun forgetEndpoint() {
        synchronized(LOCK) {
            val current = readLocked()
            // Everything is cleared except lastWakeMillis and vapid, so the wake rate limit and
            // vapid outlive a forgotten endpoint.
            write(
                Record(
                    lastWakeMillis = current.lastWakeMillis,
                    vapid = current.vapid,
                ),
            )
        }
    }

    fun rememberVapid(vapid: String?) {
        synchronized(LOCK) { write(readLocked().copy(vapid = vapid)) }
    }

    fun rememberFailure(failure: String) {
        synchronized(LOCK) { write(readLocked().copy(failure = failure)) }
    }

    fun rememberPublished(
        endpoint: String,
        key: String,
        identity: String,
    ) {
        synchronized(LOCK) {
            write(
                readLocked().copy(
                    publishedEndpoint = endpoint,
                    publishedKey = key,
                    publishedIdentity = identity,
                    failure = null,
                ),
            )
        }
    }

    fun needsPublishing(
        key: String,
        identity: String,
    ): Boolean =
        synchronized(LOCK) {
            val record = readLocked()
            // With no endpoint there is nothing to publish. After rememberEndpoint stores a new
            // endpoint, publishedEndpoint still holds the old one, so this returns true until
            // rememberPublished runs.
            val endpoint = record.endpoint ?: return false
            endpoint != record.publishedEndpoint ||
                key != record.publishedKey ||
                identity != record.publishedIdentity
        }

    fun claimWake(
        now: Long,
        minIntervalMillis: Long,
    ): Boolean =
        synchronized(LOCK) {
            val current = readLocked()
            // For example, with a last wake of 1000, now of 1500 and a minimum of 1000, the gap of
            // 500 is too short and nothing is written. A stored 0, or a time later than now, fails
            // the range check, so the wake is granted.
            if (current.lastWakeMillis in 1..now &&
                now - current.lastWakeMillis < minIntervalMillis
            ) {
                return false
            }
            write(current.copy(lastWakeMillis = now))
            true
        }

    private fun readLocked(): Record {
        val file = File(directory, FILE)
        if (!file.exists()) return Record()
        val lines =
            try {
                file.readLines()
            } catch (e: IOException) {
                return Record()
            }
        val kv =
            buildMap {
                for (line in lines) {
                    val tab = line.indexOf('\t')
                    // Lines with no tab, or with the tab first, are skipped. A repeated name keeps
                    // its last value. Splitting at the first tab is enough because appendField
                    // rejects tabs in values.
                    if (tab <= 0) continue
                    put(line.substring(0, tab), line.substring(tab + 1))
                }
            }
        return Record(
            endpoint = kv[ENDPOINT],
            p256dh = kv[P256DH],
            auth = kv[AUTH],
            publishedEndpoint = kv[PUBLISHED_ENDPOINT],
            publishedKey = kv[PUBLISHED_KEY],
            publishedIdentity = kv[PUBLISHED_IDENTITY],
            failure = kv[FAILURE],
            lastWakeMillis = kv[LAST_WAKE]?.toLongOrNull() ?: 0L,
            vapid = kv[VAPID],
        )
    }

    private fun write(record: Record) {
        // Failures here, and from the file calls below, are thrown to the caller of the public
        // method.
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("cannot create ${directory.path}")
        }
        val text =
            buildString {
                appendField(ENDPOINT, record.endpoint)
                appendField(P256DH, record.p256dh)
                appendField(AUTH, record.auth)
                appendField(PUBLISHED_ENDPOINT, record.publishedEndpoint)
                appendField(PUBLISHED_KEY, record.publishedKey)
                appendField(PUBLISHED_IDENTITY, record.publishedIdentity)
                appendField(FAILURE, record.failure)
                // A value of 0 or less is omitted, and reads back as 0.
                appendField(LAST_WAKE, record.lastWakeMillis.takeIf { it > 0L }?.toString())
                appendField(VAPID, record.vapid)
            }
        val target = File(directory, FILE)
        val staging = File(directory, "$FILE.new")
        // The text is written and synced to a staging file first, then renamed over the target, so
        // the target is never rewritten in place.
        FileOutputStream(staging).use {
            it.write(text.toByteArray(Charsets.UTF_8))
            it.flush()
            it.fd.sync()
        }
        // On failure the staging file is removed and the previous target is left untouched.
        if (!staging.renameTo(target)) {
            staging.delete()
            throw IOException("cannot replace ${target.path}")
        }
    }

    private fun StringBuilder.appendField(
        name: String,
        value: String?,
    ) {
        if (value == null) return
        // This check runs while the text is built, before any file is opened, so a rejected value
        // leaves the stored file unchanged.
        require('\t' !in value && '\n' !in value) {
            "a push record field cannot contain a tab or a newline: $name"
        }
        append(name).append('\t').append(value).append('\n')
    }

    private companion object {
        val LOCK = Any()
        const val FILE = "push.txt"
        const val ENDPOINT = "endpoint"
        const val P256DH = "p256dh"
        const val AUTH = "auth"
        const val PUBLISHED_ENDPOINT = "published-endpoint"
        const val PUBLISHED_KEY = "published-key"
        const val PUBLISHED_IDENTITY = "published-identity"
        const val FAILURE = "failure"
        const val LAST_WAKE = "last-wake"
        const val VAPID = "vapid"
    }
}
