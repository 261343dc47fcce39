/*
 * Encodes a nullable FetchedAccount as a tag byte, 0 for null and 1 for present, followed only
 * when present by the FetchedAccount encoding; allocationSize counts that tag, so null takes 1
 * byte.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeFetchedAccount: FfiConverterRustBuffer<FetchedAccount?> {
    override fun read(buf: ByteBuffer): FetchedAccount? {
        // Any nonzero tag is read as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeFetchedAccount.read(buf)
    }

    override fun allocationSize(value: FetchedAccount?): ULong {
        if (value == null) {
            return 1u
        } else {
            return 1u + FfiConverterTypeFetchedAccount.allocationSize(value)
        }
    }

    override fun write(value: FetchedAccount?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeFetchedAccount.write(value, buf)
        }
    }
}
