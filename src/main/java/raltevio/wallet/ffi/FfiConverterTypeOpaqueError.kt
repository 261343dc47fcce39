package raltevio.wallet.ffi

import java.nio.ByteBuffer

/**
 * Every OpaqueException variant is fieldless, so each one encodes as only its 4-byte tag. Tags run
 * from 1 for MalformedMessage to 5 for AlreadyFinished.
 */
public object FfiConverterTypeOpaqueError: FfiConverterRustBuffer<OpaqueException> {
    override fun read(buf: ByteBuffer): OpaqueException {
        // getInt advances the buffer by 4 even when the tag is outside 1..5 and the call then
        // throws.
        return when(buf.getInt()) {
            1 -> OpaqueException.MalformedMessage()
            2 -> OpaqueException.LoginFailed()
            3 -> OpaqueException.RegistrationFailed()
            4 -> OpaqueException.EmptyPassword()
            5 -> OpaqueException.AlreadyFinished()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * The size is always 4 because no variant has fields. Giving any variant a field means adding
     * its size here and reading and writing it in read and write.
     */
    override fun allocationSize(value: OpaqueException): ULong {
        return when(value) {
            is OpaqueException.MalformedMessage -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is OpaqueException.LoginFailed -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is OpaqueException.RegistrationFailed -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is OpaqueException.EmptyPassword -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is OpaqueException.AlreadyFinished -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
        }
    }

    /**
     * The tag values must stay identical to the mapping in read, or a value written here decodes
     * as a different variant.
     */
    override fun write(value: OpaqueException, buf: ByteBuffer) {
        when(value) {
            is OpaqueException.MalformedMessage -> {
                buf.putInt(1)
                Unit
            }
            is OpaqueException.LoginFailed -> {
                buf.putInt(2)
                Unit
            }
            is OpaqueException.RegistrationFailed -> {
                buf.putInt(3)
                Unit
            }
            is OpaqueException.EmptyPassword -> {
                buf.putInt(4)
                Unit
            }
            is OpaqueException.AlreadyFinished -> {
                buf.putInt(5)
                Unit
            }
        }
    }

}
