package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeExportKey: FfiConverter<ExportKey, Long> {
    /**
     * This passes the handle from uniffiCloneHandle, not the object, and the handle is always 8
     * bytes.
     */
    override fun lower(value: ExportKey): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): ExportKey {
        // Each lift builds a new ExportKey around the given handle.
        return ExportKey(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): ExportKey {
        // Handles are always written as 8 bytes.
        return lift(buf.getLong())
    }

    override fun allocationSize(value: ExportKey) = 8UL

    override fun write(value: ExportKey, buf: ByteBuffer) {
        // Handles are always written as 8 bytes.
        buf.putLong(lower(value))
    }
}
