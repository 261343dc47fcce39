@file:JvmName("SessionGateKt")

package raltevio.wallet.you

import raltevio.wallet.net.ApiException

/**
 * Runs [call] and turns the outcome into a [Load]: the value when it
 * succeeds, [Load.NeedsPass] or [Load.NeedsDevice] when it needs you
 * first, and [Load.Failed] with a readable reason otherwise.
 */
fun <T> attempt(call: () -> T): Load<T> = try {
            Load.Ready(call())

} catch (_: NeedsPass) {
    // These catches must stay ahead of the general Exception one, or they would be reported as
    // failures.
    Load.NeedsPass
} catch (_: SessionGate.NeedsDevice) {
    Load.NeedsDevice
} catch (e: ApiException.Rejected) {
    // Prefers the detail from the rejection; without one, the status.
    Load.Failed(e.detail ?: e.status.toString())
} catch (e: Exception) {
    Load.Failed(e.message ?: e::class.java.simpleName)
}
