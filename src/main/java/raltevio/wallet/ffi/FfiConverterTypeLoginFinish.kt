/*
 * Converts a LoginFinish to and from a byte buffer as two fields in fixed order: the finalization
 * byte array, then the export key, each handled by that field's own converter.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeLoginFinish: FfiConverterRustBuffer<LoginFinish> {
    override fun read(buf: ByteBuffer): LoginFinish {
        return LoginFinish(
            FfiConverterByteArray.read(buf),
            FfiConverterTypeExportKey.read(buf),
        )
    }

    override fun allocationSize(value: LoginFinish): ULong {
        return (
            FfiConverterByteArray.allocationSize(value.finalization) +
            FfiConverterTypeExportKey.allocationSize(value.exportKey)
        )
    }

    /**
     * Field order here must match read, since the buffer carries no field names and each value is
     * found only by its position.
     */
    override fun write(value: LoginFinish, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.finalization, buf)
        FfiConverterTypeExportKey.write(value.exportKey, buf)
    }
}
