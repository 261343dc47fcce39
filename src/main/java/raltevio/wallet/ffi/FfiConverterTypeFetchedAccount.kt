/*
 * Converts a FetchedAccount to and from a buffer as its data bytes followed by its owner string,
 * and read, write and allocationSize all walk these fields in that order.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFetchedAccount: FfiConverterRustBuffer<FetchedAccount> {
    override fun read(buf: ByteBuffer): FetchedAccount {
        return FetchedAccount(
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: FetchedAccount) = (
            FfiConverterByteArray.allocationSize(value.`data`) +
            FfiConverterString.allocationSize(value.`owner`)
    )

    override fun write(value: FetchedAccount, buf: ByteBuffer) {
            // The data bytes go first because read takes them first, so this order must match
            // read.
            FfiConverterByteArray.write(value.`data`, buf)
            FfiConverterString.write(value.`owner`, buf)
    }
}
