/*
 * Converts SolanaPayException values to and from a byte buffer. Each variant is written as a
 * 4-byte integer tag from 1 to 18, followed by its fields, if it has any, in a fixed order. read
 * decodes the tag and then the fields, write emits the same layout, and allocationSize predicts
 * how many bytes write will produce so a buffer can be sized first. The three methods share no
 * state and stay in step only because they use the same tag numbers and field order, so a change
 * to any variant must be made in all three.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSolanaPayException : FfiConverterRustBuffer<SolanaPayException> {
    /**
     * Reads the tag and then exactly the fields that variant carries. This leaves the buffer
     * positioned just after this value, so a caller can go on reading whatever follows.
     */
    override fun read(buf: ByteBuffer): SolanaPayException {
      
            // An unknown tag, such as 0 or anything above 18, falls through to the else branch and
            // throws instead of producing a default variant.
            return when(buf.getInt()) {
            1 -> SolanaPayException.NotSolanaLink()
            2 -> SolanaPayException.TransferRequest()
            3 -> SolanaPayException.NotHttps()
            4 -> SolanaPayException.UnreadableHost()
            5 -> SolanaPayException.MalformedLink()
            // The two strings are read in argument order, so the first becomes what and the second
            // becomes reason. Swapping these reads would silently swap the two fields as write
            // emits them.
            6 -> SolanaPayException.BadAddress(
                 FfiConverterString.read(buf),
                 FfiConverterString.read(buf),
                )
            7 -> SolanaPayException.LegacyTransaction()
            8 -> SolanaPayException.NotATransaction(
                 FfiConverterString.read(buf),
                )
            9 -> SolanaPayException.NotForThisWallet()
            10 -> SolanaPayException.AlreadySigned()
            11 -> SolanaPayException.BadSignature(
                 FfiConverterString.read(buf),
                )
            12 -> SolanaPayException.MissingSignature(
                 FfiConverterString.read(buf),
                )
            13 -> SolanaPayException.NotWhatWasShown()
            14 -> SolanaPayException.WrongSignature()
            15 -> SolanaPayException.BadComputeBudget()
            16 -> SolanaPayException.PriorityFeeTooHigh(
                 FfiConverterULong.read(buf),
                 FfiConverterULong.read(buf),
                )
            17 -> SolanaPayException.GivesAwayTheWallet()
            18 -> SolanaPayException.DurableNonce()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    
                
                /**
                 * Adds the 4-byte tag to the sizes of the variant's fields. A variant with no
                 * fields, such as NotHttps, takes exactly 4 bytes, while BadAddress takes 4 plus
                 * the sizes of its two strings. The when has no else, so adding a variant without
                 * a branch here fails to compile.
                 */
                override fun allocationSize(value: SolanaPayException): ULong {
                    return when(value) {
                        is SolanaPayException.NotSolanaLink -> (
                            4UL
                        )
                        is SolanaPayException.TransferRequest -> (
                            4UL
                        )
                        is SolanaPayException.NotHttps -> (
                            4UL
                        )
                        is SolanaPayException.UnreadableHost -> (
                            4UL
                        )
                        is SolanaPayException.MalformedLink -> (
                            4UL
                        )
                        is SolanaPayException.BadAddress -> (
                            4UL
                + FfiConverterString.allocationSize(value.what)
                + FfiConverterString.allocationSize(value.reason)
                        )
                        is SolanaPayException.LegacyTransaction -> (
                            4UL
                        )
                        is SolanaPayException.NotATransaction -> (
                            4UL
                + FfiConverterString.allocationSize(value.reason)
                        )
                        is SolanaPayException.NotForThisWallet -> (
                            4UL
                        )
                        is SolanaPayException.AlreadySigned -> (
                            4UL
                        )
                        is SolanaPayException.BadSignature -> (
                            4UL
                + FfiConverterString.allocationSize(value.signer)
                        )
                        is SolanaPayException.MissingSignature -> (
                            4UL
                + FfiConverterString.allocationSize(value.signer)
                        )
                        is SolanaPayException.NotWhatWasShown -> (
                            4UL
                        )
                        is SolanaPayException.WrongSignature -> (
                            4UL
                        )
                        is SolanaPayException.BadComputeBudget -> (
                            4UL
                        )
                        is SolanaPayException.PriorityFeeTooHigh -> (
                            4UL
                + FfiConverterULong.allocationSize(value.lamports)
                + FfiConverterULong.allocationSize(value.cap)
                        )
                        is SolanaPayException.GivesAwayTheWallet -> (
                            4UL
                        )
                        is SolanaPayException.DurableNonce -> (
                            4UL
                        )
                    }
                }
    
    /**
     * Writes the tag first and then each field in the order read consumes them. The number of
     * bytes written equals allocationSize for the same value.
     */
    override fun write(value: SolanaPayException, buf: ByteBuffer) {
        when(value) {
            is SolanaPayException.NotSolanaLink -> {
                // Tag 1 must match the 1 branch in read, because these numbers are the only thing
                // that identifies a variant in the buffer.
                buf.putInt(1)
                Unit
            }
            is SolanaPayException.TransferRequest -> {
                buf.putInt(2)
                Unit
            }
            is SolanaPayException.NotHttps -> {
                buf.putInt(3)
                Unit
            }
            is SolanaPayException.UnreadableHost -> {
                buf.putInt(4)
                Unit
            }
            is SolanaPayException.MalformedLink -> {
                buf.putInt(5)
                Unit
            }
            is SolanaPayException.BadAddress -> {
                buf.putInt(6)
                // what is written before reason, which is the order the tag 6 branch in read
                // expects.
                FfiConverterString.write(value.what, buf)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is SolanaPayException.LegacyTransaction -> {
                buf.putInt(7)
                Unit
            }
            is SolanaPayException.NotATransaction -> {
                buf.putInt(8)
                // Only the reason string follows tag 8, so read takes one string after this tag.
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is SolanaPayException.NotForThisWallet -> {
                buf.putInt(9)
                Unit
            }
            is SolanaPayException.AlreadySigned -> {
                buf.putInt(10)
                Unit
            }
            is SolanaPayException.BadSignature -> {
                buf.putInt(11)
                // BadSignature and MissingSignature share the same layout, a tag and one signer
                // string, and are told apart only by the tags 11 and 12.
                FfiConverterString.write(value.signer, buf)
                Unit
            }
            is SolanaPayException.MissingSignature -> {
                buf.putInt(12)
                FfiConverterString.write(value.signer, buf)
                Unit
            }
            is SolanaPayException.NotWhatWasShown -> {
                buf.putInt(13)
                Unit
            }
            is SolanaPayException.WrongSignature -> {
                buf.putInt(14)
                Unit
            }
            is SolanaPayException.BadComputeBudget -> {
                buf.putInt(15)
                Unit
            }
            is SolanaPayException.PriorityFeeTooHigh -> {
                buf.putInt(16)
                // lamports is written before cap, matching the two reads under tag 16.
                FfiConverterULong.write(value.lamports, buf)
                FfiConverterULong.write(value.cap, buf)
                Unit
            }
            is SolanaPayException.GivesAwayTheWallet -> {
                buf.putInt(17)
                Unit
            }
            is SolanaPayException.DurableNonce -> {
                buf.putInt(18)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
