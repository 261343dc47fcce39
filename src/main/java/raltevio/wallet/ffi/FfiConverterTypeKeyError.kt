package raltevio.wallet.ffi

import java.nio.ByteBuffer

/**
 * Encodes a KeyException as a 4-byte Int variant tag followed by that variant's fields. The tag
 * numbers used by read, write and allocationSize must agree with each other and with whatever
 * produces or consumes the buffer on the other side.
 */
public object FfiConverterTypeKeyError: FfiConverterRustBuffer<KeyException> {
    override fun read(buf: ByteBuffer): KeyException {
        // The tag is read first, and only the branch that matches it reads any field bytes. A
        // wrong tag therefore also leaves the buffer position wrong for everything read after it.
        return when(buf.getInt()) {
            1 -> KeyException.Randomness()
            // Variants 2, 3, 5 and 6 carry one UInt and variants 8, 10, 11 and 12 carry one
            // String. The rest are fieldless and consume nothing past the tag.
            2 -> KeyException.WrongWordCount(
                FfiConverterUInt.read(buf)
                )
            3 -> KeyException.UnknownWord(
                FfiConverterUInt.read(buf)
                )
            4 -> KeyException.BadChecksum()
            5 -> KeyException.AccountOutOfRange(
                FfiConverterUInt.read(buf)
                )
            6 -> KeyException.WrongWrappingKeyLength(
                FfiConverterUInt.read(buf)
                )
            7 -> KeyException.WrongWrappingKey()
            8 -> KeyException.NotASealedKey(
                FfiConverterString.read(buf)
                )
            9 -> KeyException.MessageIsATransaction()
            10 -> KeyException.NotAPageMessage(
                FfiConverterString.read(buf)
                )
            11 -> KeyException.NotATransactionMessage(
                FfiConverterString.read(buf)
                )
            12 -> KeyException.NotASigner(
                FfiConverterString.read(buf)
                )
            // Unknown tags throw instead of falling back to some variant, because the field bytes
            // after an unrecognised tag cannot be interpreted.
            13 -> KeyException.PhraseAlreadyRevealed()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Must equal exactly the bytes write emits for the same value. For example, WrongWordCount is
     * 4 for the tag plus whatever FfiConverterUInt reports for its count.
     */
    override fun allocationSize(value: KeyException): ULong {
        // There is no else branch, so this expression compiles only while every KeyException
        // subtype is listed. A new variant must be added here, in write and in read.
        return when(value) {
            is KeyException.Randomness -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is KeyException.WrongWordCount -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterUInt.allocationSize(value.count)
            )
            is KeyException.UnknownWord -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterUInt.allocationSize(value.position)
            )
            is KeyException.BadChecksum -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is KeyException.AccountOutOfRange -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterUInt.allocationSize(value.account)
            )
            is KeyException.WrongWrappingKeyLength -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterUInt.allocationSize(value.length)
            )
            is KeyException.WrongWrappingKey -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is KeyException.NotASealedKey -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
            is KeyException.MessageIsATransaction -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is KeyException.NotAPageMessage -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
            is KeyException.NotATransactionMessage -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
            is KeyException.NotASigner -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.signer)
            )
            is KeyException.PhraseAlreadyRevealed -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
        }
    }

    /**
     * The tag is written before the fields, in the order read consumes them. Changing either side
     * alone misaligns every later value in the same buffer.
     */
    override fun write(value: KeyException, buf: ByteBuffer) {
        when(value) {
            is KeyException.Randomness -> {
                buf.putInt(1)
                Unit
            }
            is KeyException.WrongWordCount -> {
                buf.putInt(2)
                FfiConverterUInt.write(value.count, buf)
                Unit
            }
            is KeyException.UnknownWord -> {
                buf.putInt(3)
                FfiConverterUInt.write(value.position, buf)
                Unit
            }
            is KeyException.BadChecksum -> {
                buf.putInt(4)
                Unit
            }
            is KeyException.AccountOutOfRange -> {
                buf.putInt(5)
                FfiConverterUInt.write(value.account, buf)
                Unit
            }
            is KeyException.WrongWrappingKeyLength -> {
                buf.putInt(6)
                FfiConverterUInt.write(value.length, buf)
                Unit
            }
            is KeyException.WrongWrappingKey -> {
                buf.putInt(7)
                Unit
            }
            is KeyException.NotASealedKey -> {
                buf.putInt(8)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is KeyException.MessageIsATransaction -> {
                buf.putInt(9)
                Unit
            }
            is KeyException.NotAPageMessage -> {
                buf.putInt(10)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is KeyException.NotATransactionMessage -> {
                buf.putInt(11)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is KeyException.NotASigner -> {
                buf.putInt(12)
                FfiConverterString.write(value.signer, buf)
                Unit
            }
            is KeyException.PhraseAlreadyRevealed -> {
                buf.putInt(13)
                Unit
            }
        }
    }

}
