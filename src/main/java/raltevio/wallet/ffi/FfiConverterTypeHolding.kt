/*
 * Encodes a Holding as asset, amount, decimals and rank in that order. Read rebuilds it
 * positionally from the same sequence, and allocationSize adds up each field's encoded size so the
 * buffer can fit what write produces.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeHolding: FfiConverterRustBuffer<Holding> {
    override fun read(buf: ByteBuffer): Holding {
        return Holding(
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUByte.read(buf),
            FfiConverterUByte.read(buf),
        )
    }

    override fun allocationSize(value: Holding) = (
            FfiConverterString.allocationSize(value.`asset`) +
            FfiConverterULong.allocationSize(value.`amount`) +
            FfiConverterUByte.allocationSize(value.`decimals`) +
            FfiConverterUByte.allocationSize(value.`rank`)
    )

    override fun write(value: Holding, buf: ByteBuffer) {
            FfiConverterString.write(value.`asset`, buf)
            FfiConverterULong.write(value.`amount`, buf)
            // Decimals and rank have the same type, so swapping these two writes would still
            // decode without error but would exchange the two values.
            FfiConverterUByte.write(value.`decimals`, buf)
            FfiConverterUByte.write(value.`rank`, buf)
    }
}
