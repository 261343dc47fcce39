/*
 * Encodes a PinCost as three unsigned ints in the order memoryKib, iterations, parallelism, which
 * read, write and allocationSize all follow.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypePinCost: FfiConverterRustBuffer<PinCost> {
    override fun read(buf: ByteBuffer): PinCost {
        // All three reads share one type, so reordering them would compile but swap values such as
        // memoryKib and iterations.
        return PinCost(
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: PinCost) = (
            FfiConverterUInt.allocationSize(value.`memoryKib`) +
            FfiConverterUInt.allocationSize(value.`iterations`) +
            FfiConverterUInt.allocationSize(value.`parallelism`)
    )

    override fun write(value: PinCost, buf: ByteBuffer) {
        FfiConverterUInt.write(value.`memoryKib`, buf)
        FfiConverterUInt.write(value.`iterations`, buf)
        FfiConverterUInt.write(value.`parallelism`, buf)
    }
}
