package raltevio.wallet.identity

import java.io.IOException
import raltevio.wallet.doors.BrokenCardException
import raltevio.wallet.ffi.CardException
import raltevio.wallet.ffi.StatsException

/**
 * Where a key's standing comes from; implemented by [StandingReader].
 */
interface StandingSource {
    @Throws(IOException::class, BrokenCardException::class, CardException::class, StatsException::class)
    fun forKey(key: String): Standing
}
