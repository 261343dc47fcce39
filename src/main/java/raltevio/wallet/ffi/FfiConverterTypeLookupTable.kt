/*
 * Converts a LookupTable to and from a byte buffer as its key string followed by its list of
 * address strings.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeLookupTable: FfiConverterRustBuffer<LookupTable> {
    override fun read(buf: ByteBuffer): LookupTable {
        return LookupTable(
            FfiConverterString.read(buf),
            FfiConverterSequenceString.read(buf),
        )
    }

    override fun allocationSize(value: LookupTable): ULong {
        return (
            FfiConverterString.allocationSize(value.key) +
            FfiConverterSequenceString.allocationSize(value.addresses)
        )
    }

    /**
     * Key goes before addresses because read consumes them in that same order; swapping either
     * side would misread both fields.
     */
    override fun write(value: LookupTable, buf: ByteBuffer) {
        FfiConverterString.write(value.key, buf)
        FfiConverterSequenceString.write(value.addresses, buf)
    }
}
