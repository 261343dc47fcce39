package raltevio.wallet.vault

/**
 * The persisted failure record: how many times the password unlock has been refused, the instant it
 * is locked out until, and the instant the record was made - all carried in one immutable value so
 * they are always read and written together.
 */
class AttemptLog(val failures: Int, val lockedUntilMillis: Long, val recordedAtMillis: Long) {
    override fun equals(other: Any?): Boolean =
        other is AttemptLog &&
            failures == other.failures &&
            lockedUntilMillis == other.lockedUntilMillis &&
            recordedAtMillis == other.recordedAtMillis

    override fun hashCode(): Int {
        var h = failures
        // Long.hashCode folds the high and low halves together, so millisecond timestamps beyond
        // Int range still change the hash.
        h = h * 31 + lockedUntilMillis.hashCode()
        h = h * 31 + recordedAtMillis.hashCode()
        return h
    }

    /**
     * The stamp is left out of the text, but equality and the hash still use all three fields.
     */
    override fun toString(): String = "AttemptLog(failures=$failures, until=$lockedUntilMillis)"

    companion object {
        /** No failures and no lockout, stamped [now]. */
        fun clean(now: Long): AttemptLog = AttemptLog(failures = 0, lockedUntilMillis = 0L, recordedAtMillis = now)
    }
}
