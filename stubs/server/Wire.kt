// Stand-in servers (stubs/server): the Solana transaction wire format (legacy and v0 messages with
// address lookup tables), read the way a validator reads it, for the stand-in ledger.
package stubs.server

/** A signed transaction: its signatures and the message bytes they cover. */
class Transaction(val signatures: List<ByteArray>, val message: Message) {
    companion object {
        fun parse(bytes: ByteArray): Transaction {
            val r = WireReader(bytes)
            val signatures = List(r.compactU16()) { r.bytes(64) }
            val start = r.at
            val message = Message.parse(bytes.copyOfRange(start, bytes.size))
            return Transaction(signatures, message)
        }
    }
}

/** One instruction, its accounts as indexes into the message's full key list. */
class CompiledInstruction(val programIndex: Int, val accounts: List<Int>, val data: ByteArray)

/** A v0 message's use of one lookup table. */
class TableLookup(val table: String, val writable: List<Int>, val readonly: List<Int>)

class Message(
    val bytes: ByteArray,
    val version: Int?,
    val requiredSignatures: Int,
    val readonlySigned: Int,
    val readonlyUnsigned: Int,
    val staticKeys: List<String>,
    val blockhash: String,
    val instructions: List<CompiledInstruction>,
    val lookups: List<TableLookup>,
) {
    /** Whether static key [i] is writable, by the header's counts. */
    fun staticWritable(i: Int): Boolean =
        if (i < requiredSignatures) i < requiredSignatures - readonlySigned
        else i < staticKeys.size - readonlyUnsigned

    companion object {
        fun parse(bytes: ByteArray): Message {
            val r = WireReader(bytes)
            val first = r.u8()
            val version = if (first and 0x80 != 0) first and 0x7f else null
            require(version == null || version == 0) { "message version $version is not supported" }
            val required = if (version == null) first else r.u8()
            val readonlySigned = r.u8()
            val readonlyUnsigned = r.u8()
            val keys = List(r.compactU16()) { Base58.encode(r.bytes(32)) }
            require(required <= keys.size && readonlyUnsigned <= keys.size - required && readonlySigned <= required) {
                "the message header does not fit its keys"
            }
            val blockhash = Base58.encode(r.bytes(32))
            val instructions = List(r.compactU16()) {
                val program = r.u8()
                val accounts = List(r.compactU16()) { r.u8() }
                CompiledInstruction(program, accounts, r.bytes(r.compactU16()))
            }
            val lookups = if (version == null) emptyList() else List(r.compactU16()) {
                val table = Base58.encode(r.bytes(32))
                TableLookup(table, List(r.compactU16()) { r.u8() }, List(r.compactU16()) { r.u8() })
            }
            require(r.at == bytes.size) { "bytes after the message" }
            return Message(bytes, version, required, readonlySigned, readonlyUnsigned, keys, blockhash, instructions, lookups)
        }
    }
}

class WireReader(private val b: ByteArray) {
    var at = 0
        private set

    fun u8(): Int {
        require(at < b.size) { "the transaction ends early" }
        return b[at++].toInt() and 0xff
    }

    fun bytes(n: Int): ByteArray {
        require(n >= 0 && at + n <= b.size) { "the transaction ends early" }
        return b.copyOfRange(at, at + n).also { at += n }
    }

    /** Solana's short vector length: 7 bits a byte, at most three bytes. */
    fun compactU16(): Int {
        var value = 0
        for (i in 0 until 3) {
            val byte = u8()
            value = value or ((byte and 0x7f) shl (7 * i))
            if (byte and 0x80 == 0) return value
        }
        throw IllegalArgumentException("a length is longer than three bytes")
    }
}

/** Little-endian reads and writes of account data and instruction data. */
object Le {
    fun u64(b: ByteArray, at: Int): Long = (0 until 8).fold(0L) { v, i -> v or ((b[at + i].toLong() and 0xff) shl (8 * i)) }
    fun u32(b: ByteArray, at: Int): Long = (0 until 4).fold(0L) { v, i -> v or ((b[at + i].toLong() and 0xff) shl (8 * i)) }
    fun putU64(b: ByteArray, at: Int, v: Long) { for (i in 0 until 8) b[at + i] = (v ushr (8 * i)).toByte() }
    fun putU32(b: ByteArray, at: Int, v: Long) { for (i in 0 until 4) b[at + i] = (v ushr (8 * i)).toByte() }
}
