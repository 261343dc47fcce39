package raltevio.wallet.identity

import java.io.IOException

import raltevio.wallet.doors.BrokenCardException
import raltevio.wallet.ffi.CardException
import raltevio.wallet.ffi.StatsException

/**
 * Where identity-card snapshots come from.
 */
interface IdentitySource {
    /**
     * Read card, reputation, and verification for [key]'s identity.
     *
     * Blocking; callers should keep this off the main thread.
     */
    @Throws(IOException::class, BrokenCardException::class, CardException::class, StatsException::class)
    fun load(key: String): IdentitySnapshot
}
