package raltevio.wallet.portfolio

import raltevio.wallet.net.ActiveNetwork

/**
 * The network-dependent values are getters that read ActiveNetwork.config on every access, so they
 * follow a network switch. Copying one into a long-lived field would pin the network that was
 * active at that moment. The const values stay the same on every network.
 */
object Endpoints {
    /** The SPL Token program id. */
    const val TOKEN_PROGRAM_ID = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"

    /** The SPL Token-2022 program id. */
    const val TOKEN_2022_PROGRAM_ID = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb"

    /** Jupiter price API used for fiat conversion. */
    const val JUPITER_PRICE_URL = "https://lite-api.jup.ag/price/v3"

    /** Jupiter swap API base URL. */
    const val JUPITER_SWAP_URL = "https://lite-api.jup.ag/swap/v1"

    /** The platform origin of the active network. */
    val PLATFORM_ORIGIN: String get() = ActiveNetwork.config.platformOrigin

    /** The Solana cluster label of the active network. */
    val CLUSTER: String get() = ActiveNetwork.config.cluster

    /** The Solana JSON-RPC node of the active network. */
    val RPC_URL: String get() = ActiveNetwork.config.rpcUrl

    /** The $BONN mint of the active network, or null when it has none. */
    val BONN_MINT: String? get() = ActiveNetwork.config.bonnMint

    /** Bonding-curve program id of the active network. */
    val BONN_CURVE_PROGRAM_ID: String get() = ActiveNetwork.config.bonnCurveProgramId

    /** Per-creator vault program id of the active network. */
    val RALTEVIO_VAULT_PROGRAM_ID: String get() = ActiveNetwork.config.raltevioVaultProgramId

    /** The Solana Attestation Service (SAS) program id of the active network. */
    val SAS_PROGRAM_ID: String get() = ActiveNetwork.config.sasProgramId

    /** Synthetic asset id for native SOL. */
    const val SOL_ASSET = "SOL0"

    /** Decimal places of native SOL. */
    const val SOL_DECIMALS = 9

    /** The wrapped-SOL mint. */
    const val WSOL_MINT = "So11111111111111111111111111111111111111112"

    /** Seeds of the curve state account, each ASCII-encoded. */
    val CURVE_STATE_SEEDS: List<ByteArray> = listOf("curve".toByteArray(Charsets.US_ASCII))
}
