/*
 * Serialises a SwapTerms record into a ByteBuffer and back as nine fields in a fixed sequence,
 * with no tag or length prefix. The fields are three strings, two unsigned longs, an unsigned
 * short, two more unsigned longs and a final string.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSwapTerms: FfiConverterRustBuffer<SwapTerms> {
    override fun read(buf: ByteBuffer): SwapTerms {
        // Arguments go to the SwapTerms constructor by position. This read order must therefore
        // match both the constructor's parameter order and the write order below.
        return SwapTerms(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * The total is simply the sum of the nine field sizes with no header, because write puts
     * nothing but the fields.
     */
    override fun allocationSize(value: SwapTerms) = (
            FfiConverterString.allocationSize(value.`authority`) +
            FfiConverterString.allocationSize(value.`feePayer`) +
            FfiConverterString.allocationSize(value.`inputMint`) +
            FfiConverterULong.allocationSize(value.`inAmount`) +
            FfiConverterULong.allocationSize(value.`quotedOutAmount`) +
            FfiConverterUShort.allocationSize(value.`maxSlippageBps`) +
            FfiConverterULong.allocationSize(value.`maxPriorityFeeLamports`) +
            FfiConverterULong.allocationSize(value.`wsolRepaymentLamports`) +
            FfiConverterString.allocationSize(value.`vaultProgramId`)
    )

    override fun write(value: SwapTerms, buf: ByteBuffer) {
        FfiConverterString.write(value.`authority`, buf)
        FfiConverterString.write(value.`feePayer`, buf)
        FfiConverterString.write(value.`inputMint`, buf)
        FfiConverterULong.write(value.`inAmount`, buf)
        FfiConverterULong.write(value.`quotedOutAmount`, buf)
        FfiConverterUShort.write(value.`maxSlippageBps`, buf)
        FfiConverterULong.write(value.`maxPriorityFeeLamports`, buf)
        FfiConverterULong.write(value.`wsolRepaymentLamports`, buf)
        FfiConverterString.write(value.`vaultProgramId`, buf)
    }
}
