/*
 * Reads milliseconds since boot, including deep sleep, as a function.
 */
package raltevio.wallet

import android.os.SystemClock

internal object MainActivityAbsence1 : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
