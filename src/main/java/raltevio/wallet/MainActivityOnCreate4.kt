/*
 * Gives milliseconds since boot, sleep included, as a no-argument function.
 */
package raltevio.wallet

import android.os.SystemClock

internal object MainActivityOnCreate4 : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
