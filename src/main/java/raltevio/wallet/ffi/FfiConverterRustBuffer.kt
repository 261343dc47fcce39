/*
 * Routes lift and lower through the RustBuffer helpers, so the converters here that implement it
 * override just read, allocationSize and write.
 */
package raltevio.wallet.ffi

public interface FfiConverterRustBuffer<KotlinType>: FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): KotlinType {
        return liftFromRustBuffer(value)
    }

    override fun lower(value: KotlinType): RustBuffer.ByValue {
        return lowerIntoRustBuffer(value)
    }
}
