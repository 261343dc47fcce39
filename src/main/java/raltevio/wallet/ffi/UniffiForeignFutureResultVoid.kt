/*
 * Holds the outcome of a foreign future that yields no value, as a JNA structure whose single
 * field is the call status. uniffiSetValue copies another result's status in, and UniffiByValue is
 * the by-value form.
 */
package raltevio.wallet.ffi

import com.sun.jna.Structure

/**
 * A future with no value reports only its call status.
 */
@Structure.FieldOrder("callStatus")
internal open class UniffiForeignFutureResultVoid(
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * With no value to carry, only the status is assigned from other.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultVoid) {
        callStatus = other.callStatus
    }

    /**
     * The Structure.ByValue marker has JNA pass this single-field layout as a value instead of a
     * pointer.
     */
    internal class UniffiByValue(
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultVoid(callStatus,), Structure.ByValue
}
