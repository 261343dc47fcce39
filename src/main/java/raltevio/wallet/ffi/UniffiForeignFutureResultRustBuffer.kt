/*
 * Holds the outcome of a foreign future that yields a RustBuffer, as a JNA structure: the returned
 * buffer followed by the call status. uniffiSetValue fills one result from another, and
 * UniffiByValue is the form JNA passes by value.
 */
package raltevio.wallet.ffi

import com.sun.jna.Structure

/**
 * Field order fixes the native layout: a RustBuffer returnValue, then callStatus.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultRustBuffer(
    @JvmField internal var returnValue: RustBuffer.ByValue = RustBuffer.ByValue(),
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * Assigns both fields from other, so a result built elsewhere can fill this instance in place.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultRustBuffer) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

    /**
     * The same two fields, but the Structure.ByValue marker makes JNA pass it as a value, not
     * through a pointer.
     */
    internal class UniffiByValue(
        returnValue: RustBuffer.ByValue = RustBuffer.ByValue(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultRustBuffer(returnValue,callStatus,), Structure.ByValue
}
