/*
 * Lists the reasons a Solana Pay request is refused; RequestFailure carries one of them as its
 * problem, with an optional detail.
 */
package raltevio.wallet.solanapay

/** One way a Solana Pay request goes wrong. */
enum class Problem {
    NOT_A_REQUEST,
    TRANSFER_REQUEST,
    NOT_HTTPS,
    UNREADABLE_HOST,
    MALFORMED_LINK,
    UNREACHABLE,
    GONE,
    BUSY,
    REFUSED,
    SERVER,
    BAD_ANSWER,
    LEGACY,
    NOT_FOR_THIS_WALLET,
    INCOMPLETE,
    BAD_TRANSACTION,
    NOT_WHAT_WAS_SHOWN,
    EXPIRED,
    NODE_UNREACHABLE,
    NODE_BUSY,
    NODE_REFUSED,
    PRIORITY_FEE,
    GIVES_AWAY_THE_WALLET,
    DURABLE_NONCE,
}
