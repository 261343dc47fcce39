/*
 * Passes a VerificationConfig across the native boundary as three strings followed by three Long
 * values, in the order sasProgram, sasSchema, verificationAuthority, verificationValiditySeconds,
 * rotationFastDelay, juryMaxAgeSeconds. The format is positional, so read must consume the fields
 * in exactly the order write emits them; swapping two fields of the same type would still compile
 * but would exchange their values.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeVerificationConfig: FfiConverterRustBuffer<VerificationConfig> {
    override fun read(buf: ByteBuffer): VerificationConfig {
        // The constructor arguments are positional and match write's order one to one.
        return VerificationConfig(
            FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterLong.read(buf),
                FfiConverterLong.read(buf),
                FfiConverterLong.read(buf),
        )
    }

    override fun allocationSize(value: VerificationConfig) = (
            FfiConverterString.allocationSize(value.`sasProgram`) +
            FfiConverterString.allocationSize(value.`sasSchema`) +
            FfiConverterString.allocationSize(value.`verificationAuthority`) +
            FfiConverterLong.allocationSize(value.`verificationValiditySeconds`) +
            FfiConverterLong.allocationSize(value.`rotationFastDelay`) +
            FfiConverterLong.allocationSize(value.`juryMaxAgeSeconds`)
    )

    override fun write(value: VerificationConfig, buf: ByteBuffer) {
            FfiConverterString.write(value.`sasProgram`, buf)
            FfiConverterString.write(value.`sasSchema`, buf)
            FfiConverterString.write(value.`verificationAuthority`, buf)
            FfiConverterLong.write(value.`verificationValiditySeconds`, buf)
            FfiConverterLong.write(value.`rotationFastDelay`, buf)
            FfiConverterLong.write(value.`juryMaxAgeSeconds`, buf)
    }
}
