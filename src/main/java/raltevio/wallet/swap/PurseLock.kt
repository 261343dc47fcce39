package raltevio.wallet.swap

/**
 * Recognises the chain refusing a withdrawal because the purse is mid-rotation.
 *
 * The refusal carries a particular custom program error code: 6104 (0x17d8).
 */
object PurseLock {
    /** 0x17d8: the purse is rotating. */
    const val PURSE_LOCKED_DURING_ROTATION = 6104

    private val SIMULATION =
        Regex("""Error processing Instruction (\d+): custom program error: 0x([0-9a-fA-F]+)""")

    private val STATUS =
        Regex("""\"InstructionError\"\s*:\s*\[\s*(\d+)\s*,\s*\{\s*\"Custom\"\s*:\s*(\d+)\s*}\s*]""")

    /**
     * True when [error] is the chain refusing an out-withdrawal for [withdrawalIndex]
     * because the purse is rotating.
     *
     * Both shapes are read. A simulation carries `Instruction N: custom program error:
     * 0x17d8`, and the status JSON carries `"InstructionError": [N, {"Custom": 6104}]`
     * where 6104 is the same code in decimal. A message about any other code, or about
     * a different instruction, is not this.
     */
    fun isPurseLockedDuringRotation(error: String?, withdrawalIndex: Int?): Boolean {
        // Without both an error text and the withdrawal's instruction index there is nothing to
        // match, so the answer is false.
        if (error == null || withdrawalIndex == null) return false
        // Only the first match of each shape is checked. A first match that names another index or
        // code still lets the status shape be tried.
        SIMULATION.find(error)?.let { hit ->
            val instruction = hit.groupValues[1].toIntOrNull() ?: return@let
            // The simulation code is hex: 0x17d8 parses to 6104. Reading it into a Long keeps a
            // long hex run from overflowing; one too long even for that fails and is skipped.
            val code = hit.groupValues[2].toLongOrNull(16) ?: return@let
            if (instruction == withdrawalIndex && code == PURSE_LOCKED_DURING_ROTATION.toLong())
                return true
        }
        STATUS.find(error)?.let { hit ->
            val instruction = hit.groupValues[1].toIntOrNull() ?: return@let
            // The status shape carries the same code in decimal, so no radix is given.
            val code = hit.groupValues[2].toLongOrNull() ?: return@let
            if (instruction == withdrawalIndex && code == PURSE_LOCKED_DURING_ROTATION.toLong())
                return true
        }
        return false
    }
}
