package raltevio.wallet.ffi

import com.sun.jna.Structure

/**
 * JNA uses this order for the memory layout: returnValue first, then callStatus. Reordering breaks
 * decoding.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultF32(
    @JvmField internal var returnValue: Float = 0.0f,
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    // This is an implementation detail of `UniffiForeignFutureResultF32` and
    // shouldn't be used or modified by consumer code.
    internal fun uniffiSetValue(other: UniffiForeignFutureResultF32) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }
    /**
     * Defaults give a zero value and a fresh call status when a field is not supplied.
     */
    internal class UniffiByValue(
        returnValue: Float = 0.0f,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultF32(returnValue,callStatus,), Structure.ByValue
}
