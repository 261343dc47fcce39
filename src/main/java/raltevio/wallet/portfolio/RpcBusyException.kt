package raltevio.wallet.portfolio

/**
 * The node refusing work because it is busy, as opposed to the node being unreachable.
 *
 * It is an [RpcException] so every caller that already catches that type handles it too; its own
 * type lets the screen word the refusal as "slow down" rather than "could not be reached".
 */
class RpcBusyException(cause: Throwable? = null) : RpcException(REASON, cause) {
    companion object {
        /** The HTTP status of a busy refusal. */
        const val HTTP_STATUS: Int = 429

        /** The JSON-RPC error code of a busy refusal. Same meaning, the other envelope. */
        const val CODE: Int = -32429

        /**
         * The one message every busy refusal carries, whether it came as HTTP status 429 or as
         * JSON-RPC code -32429.
         */
        const val REASON: String =
            "the network is busy. Try again in a moment"
    }
}
