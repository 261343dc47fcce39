package raltevio.wallet.ffi

/**
 * What the core could read about a program's shape. Anything unmodeled is
 * [UNKNOWN].
 *
 *  * Used inside [ProgramCall].
 */
enum class ProgramKind {
    
    SYSTEM,
    COMPUTE_BUDGET,
    TOKEN,
    TOKEN2022,
    ASSOCIATED_TOKEN,
    MEMO,
    RALTEVIO_VAULT,
    /**
     * Not a modeled program.
     */
    UNKNOWN;
    /**
     * Code that branches on kind must also handle UNKNOWN, which covers every program not listed
     * here.
     */
    companion object
}
