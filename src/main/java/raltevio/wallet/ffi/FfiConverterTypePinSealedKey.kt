/*
 * Encodes a PinSealedKey as two byte arrays, the PIN-sealed wrapping key followed by the sealed
 * key, and read, write and allocationSize all use that order.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypePinSealedKey: FfiConverterRustBuffer<PinSealedKey> {
    override fun read(buf: ByteBuffer): PinSealedKey {
        // Both fields are byte arrays, so only their position tells them apart.
        return PinSealedKey(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: PinSealedKey) = (
            FfiConverterByteArray.allocationSize(value.`pinSealedWrappingKey`) +
            FfiConverterByteArray.allocationSize(value.`sealedKey`)
    )

    override fun write(value: PinSealedKey, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`pinSealedWrappingKey`, buf)
        FfiConverterByteArray.write(value.`sealedKey`, buf)
    }
}
