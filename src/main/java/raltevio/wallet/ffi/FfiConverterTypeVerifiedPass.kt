/*
 * Moves a VerifiedPass between Kotlin and native code as a fixed sequence: expiry and verifiedAt
 * as Long values, uniqueHuman and valid as Booleans, then secondsRemaining as a Long.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeVerifiedPass: FfiConverterRustBuffer<VerifiedPass> {
    override fun read(buf: ByteBuffer): VerifiedPass {
        return VerifiedPass(
            FfiConverterLong.read(buf),
                FfiConverterLong.read(buf),
                FfiConverterBoolean.read(buf),
                FfiConverterBoolean.read(buf),
                FfiConverterLong.read(buf),
        )
    }

    override fun allocationSize(value: VerifiedPass) = (
            FfiConverterLong.allocationSize(value.`expiry`) +
            FfiConverterLong.allocationSize(value.`verifiedAt`) +
            FfiConverterBoolean.allocationSize(value.`uniqueHuman`) +
            FfiConverterBoolean.allocationSize(value.`valid`) +
            FfiConverterLong.allocationSize(value.`secondsRemaining`)
    )

    /**
     * Writes in the order read expects, with the two Boolean fields between verifiedAt and
     * secondsRemaining, so adding a field means updating read, allocationSize and write together.
     */
    override fun write(value: VerifiedPass, buf: ByteBuffer) {
            FfiConverterLong.write(value.`expiry`, buf)
            FfiConverterLong.write(value.`verifiedAt`, buf)
            FfiConverterBoolean.write(value.`uniqueHuman`, buf)
            FfiConverterBoolean.write(value.`valid`, buf)
            FfiConverterLong.write(value.`secondsRemaining`, buf)
    }
}
