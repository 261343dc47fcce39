/*
 * Converts a ValuedHolding to and from a byte buffer for the native boundary, field by field in a
 * fixed order: the asset string, amount, decimals, uiAmount, then unitPrice and value as optional
 * doubles. The buffer carries no field names, so read, allocationSize and write must all list the
 * fields in the same order.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeValuedHolding: FfiConverterRustBuffer<ValuedHolding> {
    override fun read(buf: ByteBuffer): ValuedHolding {
        return ValuedHolding(
            FfiConverterString.read(buf),
                FfiConverterULong.read(buf),
                FfiConverterUByte.read(buf),
                FfiConverterDouble.read(buf),
                FfiConverterOptionalDouble.read(buf),
                FfiConverterOptionalDouble.read(buf),
        )
    }

    /**
     * Sums the size each field's converter reports for this value; the total has to match the
     * bytes that write puts out.
     */
    override fun allocationSize(value: ValuedHolding) = (
            FfiConverterString.allocationSize(value.`asset`) +
            FfiConverterULong.allocationSize(value.`amount`) +
            FfiConverterUByte.allocationSize(value.`decimals`) +
            FfiConverterDouble.allocationSize(value.`uiAmount`) +
            FfiConverterOptionalDouble.allocationSize(value.`unitPrice`) +
            FfiConverterOptionalDouble.allocationSize(value.`value`)
    )

    override fun write(value: ValuedHolding, buf: ByteBuffer) {
            FfiConverterString.write(value.`asset`, buf)
            FfiConverterULong.write(value.`amount`, buf)
            FfiConverterUByte.write(value.`decimals`, buf)
            FfiConverterDouble.write(value.`uiAmount`, buf)
            FfiConverterOptionalDouble.write(value.`unitPrice`, buf)
            FfiConverterOptionalDouble.write(value.`value`, buf)
    }
}
