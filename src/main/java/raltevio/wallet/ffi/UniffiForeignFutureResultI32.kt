package raltevio.wallet.ffi

import com.sun.jna.Structure

/**
 * Field order fixes the native layout: a 32-bit returnValue, then callStatus.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultI32(
    @JvmField internal var returnValue: Int = 0,
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    // This is an implementation detail of `UniffiForeignFutureResultI32` and
    // shouldn't be used or modified by consumer code.
    internal fun uniffiSetValue(other: UniffiForeignFutureResultI32) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }
    /**
     * ByValue subclass, so JNA passes a copy of the struct instead of a pointer.
     */
    internal class UniffiByValue(
        returnValue: Int = 0,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultI32(returnValue,callStatus,), Structure.ByValue
}
