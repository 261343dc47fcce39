/*
 * Converts a LoginStart to and from a byte buffer as its request bytes followed by its password
 * login, each handled by that field's own converter.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeLoginStart: FfiConverterRustBuffer<LoginStart> {
    override fun read(buf: ByteBuffer): LoginStart {
        return LoginStart(
            FfiConverterByteArray.read(buf),
            FfiConverterTypePasswordLogin.read(buf),
        )
    }

    /**
     * The size is the plain sum of both fields' sizes with no extra header, so write must emit
     * exactly these two fields and nothing more.
     */
    override fun allocationSize(value: LoginStart): ULong {
        return (
            FfiConverterByteArray.allocationSize(value.request) +
            FfiConverterTypePasswordLogin.allocationSize(value.login)
        )
    }

    override fun write(value: LoginStart, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.request, buf)
        FfiConverterTypePasswordLogin.write(value.login, buf)
    }
}
