package raltevio.wallet.ffi

/**
 * A program invoked by the reviewed instruction stream.
 *
 * `programId` is the program's id; `kind` is what the core could read about
 * its shape.
 *
 *  * Used in [ReviewedTransactionRequest.programs].
 */
data class ProgramCall (
    var `programId`: kotlin.String, 
    var `kind`: ProgramKind
) {
    /**
     * The empty companion lets extension functions be called on ProgramCall itself.
     */
    companion object
}
