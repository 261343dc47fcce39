package raltevio.wallet.platform

/**
 * The errors a page's request can come back with. The numbers follow the codes used by other wallets
 * (EIP-1193 and JSON-RPC).
 */
enum class PageError(val code: Int) {
    DECLINED(4001),

    UNAUTHORIZED(4100),

    UNSUPPORTED(4200),

    DISCONNECTED(4900),

    BUSY(-32002),

    INVALID(-32602),

    REFUSED(-32003),

    FAILED(-32603),
}
