/*
 * Holds the outcome of a foreign future that yields a 64-bit value, as a JNA structure: the value
 * in a Long, then the call status. uniffiSetValue copies another result in, and UniffiByValue is
 * the by-value form.
 */
package raltevio.wallet.ffi

import com.sun.jna.Structure

/**
 * Field order fixes the native layout: a 64-bit returnValue, then callStatus.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultU64(
    @JvmField internal var returnValue: Long = 0,
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * Assigns the value and the status from other, so this instance takes on that result.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultU64) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

    /**
     * The Structure.ByValue marker has JNA pass this layout as a value instead of a pointer.
     */
    internal class UniffiByValue(
        returnValue: Long = 0,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultU64(returnValue,callStatus,), Structure.ByValue
}
