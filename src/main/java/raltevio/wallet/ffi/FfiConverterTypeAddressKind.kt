/*
 * Maps AddressKind to and from a 4-byte integer inside a buffer; FfiConverterTypeAddressInfo uses
 * this form for its kind field.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeAddressKind: FfiConverterRustBuffer<AddressKind> {
    override fun read(buf: ByteBuffer) = try {
        // The wire value is the ordinal plus one: 1 ON_CURVE, 2 OFF_CURVE.
        AddressKind.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: AddressKind) = 4UL

    override fun write(value: AddressKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
