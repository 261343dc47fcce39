package raltevio.wallet.vault

/**
 * The pure arithmetic of the escalating backoff: nothing in it touches storage, the keystore or the
 * clock directly, so the policy has one place to read.
 */
internal object Backoff {
    /**
     * How many wrong guesses land free of any lockout. The next one, and every after, is charged.
     */
    const val FREE_ATTEMPTS = 4

    /**
     * The lockouts for the charged misses, in milliseconds, the first being the lockout right after
     * [FREE_ATTEMPTS] free misses. The last one holds for every miss past the end of the list.
     */
    private val ESCALATION_MILLIS =
        longArrayOf(
            30_000L, // 5th  miss - 30 seconds
            60_000L, // 6th  miss - 1 minute
            300_000L, // 7th  miss - 5 minutes
            900_000L, // 8th  miss - 15 minutes
            3_600_000L, // 9th  miss - 1 hour
            (24 * 3_600_000L), // 10th+ miss - 1 day, and every miss after
        )

    /**
     * The lockout, in milliseconds, a record of [failures] misses imposes: zero through the free
     * grace, then the ladder above, capped at its last rung.
     */
    fun lockoutAfter(failures: Int): Long {
        // Zero and negative counts land here too, so one to four misses never lock.
        if (failures <= FREE_ATTEMPTS) return 0L

        // For example, 5 failures give rung 0 (30 s), 9 give rung 4 (1 h), and 12 give 7, capped
        // to 5 (1 day).
        val rung = (failures - FREE_ATTEMPTS - 1).coerceAtMost(ESCALATION_MILLIS.size - 1)
        return ESCALATION_MILLIS[rung]
    }

    /**
     * How much of [log]'s lockout is still left at [now]. A clock that reads earlier than the
     * record's stamp credits no elapsed time, so the whole recorded lockout is still served.
     */
    fun remainingLockMillis(
        log: AttemptLog,
        now: Long,
    ): Long {
        // A clean log stores 0 here, which means no lockout at any clock reading.
        if (log.lockedUntilMillis <= 0L) return 0L

        // For example, a log recorded at 1000 and locked until 31000, read at 500, still has 30000
        // ms left.
        return if (now < log.recordedAtMillis) {
            (log.lockedUntilMillis - log.recordedAtMillis).coerceAtLeast(0L) // the clock is behind the stamp: the full recorded lockout
        } else {
            (log.lockedUntilMillis - now).coerceAtLeast(0L)
        }
    }
}
