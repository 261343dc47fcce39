/*
 * Holds the outcome of a foreign future that yields a 32-bit value, as a JNA structure: the value
 * in an Int, then the call status. uniffiSetValue copies another result in, and UniffiByValue is
 * the by-value form.
 */
package raltevio.wallet.ffi

import com.sun.jna.Structure

/**
 * Field order fixes the native layout: a 32-bit returnValue, then callStatus.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultU32(
    @JvmField internal var returnValue: Int = 0,
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * Assigns the value and the status from other, so this instance takes on that result.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultU32) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

    /**
     * The Structure.ByValue marker has JNA pass this layout as a value instead of a pointer.
     */
    internal class UniffiByValue(
        returnValue: Int = 0,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultU32(returnValue,callStatus,), Structure.ByValue
}
