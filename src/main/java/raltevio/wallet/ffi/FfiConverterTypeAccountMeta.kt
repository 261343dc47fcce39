/*
 * Encodes an AccountMeta inside a buffer as its pubkey string, then isSigner, then isWritable. The
 * bytes carry no field names or tags, so read, allocationSize and write must all keep this same
 * field order.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeAccountMeta: FfiConverterRustBuffer<AccountMeta> {
    override fun read(buf: ByteBuffer): AccountMeta {
        return AccountMeta(
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: AccountMeta) = (
            FfiConverterString.allocationSize(value.`pubkey`) +
            FfiConverterBoolean.allocationSize(value.`isSigner`) +
            FfiConverterBoolean.allocationSize(value.`isWritable`)
    )

    override fun write(value: AccountMeta, buf: ByteBuffer) {
            FfiConverterString.write(value.`pubkey`, buf)
            // Both flags are booleans, so swapping these two writes would still decode without
            // error, with the flags silently exchanged.
            FfiConverterBoolean.write(value.`isSigner`, buf)
            FfiConverterBoolean.write(value.`isWritable`, buf)
    }
}
