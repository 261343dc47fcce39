/*
 * Converts a TokenTransfer to and from a ByteBuffer by handing each field to its own converter.
 * The fields go in one fixed order: five strings (token program id, source, mint, destination,
 * authority), then the ULong amount and the UByte decimals. allocationSize adds up the per-field
 * sizes so the buffer can be sized before write.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeTokenTransfer: FfiConverterRustBuffer<TokenTransfer> {
    override fun read(buf: ByteBuffer): TokenTransfer {
        // Constructor arguments are positional, so this read order must equal both the parameter
        // order and the order write emits the fields; the buffer carries no field names.
        return TokenTransfer(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUByte.read(buf),
        )
    }

    override fun allocationSize(value: TokenTransfer) = (
            FfiConverterString.allocationSize(value.tokenProgramId) +
            FfiConverterString.allocationSize(value.source) +
            FfiConverterString.allocationSize(value.mint) +
            FfiConverterString.allocationSize(value.destination) +
            FfiConverterString.allocationSize(value.authority) +
            FfiConverterULong.allocationSize(value.amount) +
            FfiConverterUByte.allocationSize(value.decimals)
    )

    override fun write(value: TokenTransfer, buf: ByteBuffer) {
        FfiConverterString.write(value.tokenProgramId, buf)
        FfiConverterString.write(value.source, buf)
        FfiConverterString.write(value.mint, buf)
        FfiConverterString.write(value.destination, buf)
        FfiConverterString.write(value.authority, buf)
        FfiConverterULong.write(value.amount, buf)
        FfiConverterUByte.write(value.decimals, buf)
    }
}
