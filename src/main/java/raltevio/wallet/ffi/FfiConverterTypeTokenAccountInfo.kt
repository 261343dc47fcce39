/*
 * Converts a TokenAccountInfo to and from a ByteBuffer as mint, owner and amount in that order:
 * two strings and then an unsigned long, with no tag.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeTokenAccountInfo: FfiConverterRustBuffer<TokenAccountInfo> {
    override fun read(buf: ByteBuffer): TokenAccountInfo {
        // This is a positional constructor call, so reading owner before mint would swap the two
        // strings without any error.
        return TokenAccountInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: TokenAccountInfo) = (
            FfiConverterString.allocationSize(value.`mint`) +
            FfiConverterString.allocationSize(value.`owner`) +
            FfiConverterULong.allocationSize(value.`amount`)
    )

    override fun write(value: TokenAccountInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.`mint`, buf)
        FfiConverterString.write(value.`owner`, buf)
        FfiConverterULong.write(value.`amount`, buf)
    }
}
