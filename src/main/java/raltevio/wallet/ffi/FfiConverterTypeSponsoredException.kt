/*
 * Converts SponsoredException to and from a buffer as a 4-byte tag followed by that variant's
 * string fields. Tag 1 stands for BadAddress and tag 2 for NotWhatWasAsked. read, write and
 * allocationSize keep the same tags and field order, so a change to one of them must be mirrored
 * in the other two.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSponsoredException : FfiConverterRustBuffer<SponsoredException> {
    override fun read(buf: ByteBuffer): SponsoredException {
      
            // Any tag other than 1 or 2 throws instead of yielding a variant.
            return when(buf.getInt()) {
            // what is read before reason, the order in which write emits them.
            1 -> SponsoredException.BadAddress(
                 FfiConverterString.read(buf),
                 FfiConverterString.read(buf),
                )
            2 -> SponsoredException.NotWhatWasAsked(
                 FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    
                
                /**
                 * BadAddress takes 4 bytes plus the sizes of both strings, and NotWhatWasAsked
                 * takes 4 plus the size of one. Because there is no else, a new variant without a
                 * branch here is a compile error.
                 */
                override fun allocationSize(value: SponsoredException): ULong {
                    return when(value) {
                        is SponsoredException.BadAddress -> (
                            4UL
                + FfiConverterString.allocationSize(value.what)
                + FfiConverterString.allocationSize(value.reason)
                        )
                        is SponsoredException.NotWhatWasAsked -> (
                            4UL
                + FfiConverterString.allocationSize(value.reason)
                        )
                    }
                }
    
    override fun write(value: SponsoredException, buf: ByteBuffer) {
        when(value) {
            is SponsoredException.BadAddress -> {
                buf.putInt(1)
                FfiConverterString.write(value.what, buf)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is SponsoredException.NotWhatWasAsked -> {
                buf.putInt(2)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
