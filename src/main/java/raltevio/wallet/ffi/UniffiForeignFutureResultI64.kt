package raltevio.wallet.ffi

import com.sun.jna.Structure

/**
 * Field order fixes the native layout: a 64-bit returnValue, then callStatus.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultI64(
    @JvmField internal var returnValue: Long = 0,
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    // This is an implementation detail of `UniffiForeignFutureResultI64` and
    // shouldn't be used or modified by consumer code.
    internal fun uniffiSetValue(other: UniffiForeignFutureResultI64) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }
    /**
     * ByValue subclass used wherever the native signature takes this struct by value.
     */
    internal class UniffiByValue(
        returnValue: Long = 0,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultI64(returnValue,callStatus,), Structure.ByValue
}
