package raltevio.wallet.net

import java.io.File

/**
 * The address set for one network.
 */
data class NetworkConfig(
    val network: Network,
    /** API base URL; endpoints are resolved under it. */
    val apiBase: String,
    /** Public platform origin. */
    val platformOrigin: String,
    /** Solana cluster name. */
    val cluster: String,
    /** The BONN mint address, where one exists. `null` on a network that has not minted. */
    val bonnMint: String?,
    val raltevioVaultProgramId: String,
    val bonnCurveProgramId: String,
    val sasProgramId: String,
    /** Per-network directory name under which vault files are kept. */
    val vaultDirectory: String,
    /** Key alias for this network's device-bound key, one per network. */
    val deviceKeyAlias: String,
    /** Key alias for this network's biometric key. */
    val biometricKeyAlias: String,
    /** WebView data-directory suffix for this network; null where the default directory is used. */
    val webViewDataSuffix: String?,
    /** Push instance name for this network. */
    val pushInstance: String,
    /** Notification id reserved for this network. */
    val rotationNotificationId: Int,
    /** Whether this network has been launched. */
    val launched: Boolean,
) {
    /** URL of the API's RPC endpoint. */
    val rpcUrl: String get() = Endpoints(apiBase).url(RPC_PATH)

    /** This network's vault directory under [filesDir]. */
    fun vaultDirectory(filesDir: File): File = File(filesDir, vaultDirectory)

    /**
     * True only for DEVNET; MAINNET counts as not a test network even while unlaunched.
     */
    fun isTestNetwork(): Boolean = network == Network.DEVNET

    companion object {
        /**
         * Endpoints joins this path to apiBase to form rpcUrl.
         */
        const val RPC_PATH = "/rpc"

        /**
         * Both configs use these ids, so changing one here changes it on both networks.
         */
        private const val RALTEVIO_VAULT = "G7e2Unnkgs9beGUoAprjmUTKktcVLeGSp4sJySHL4jZ3"
        private const val BONN_CURVE = "GghGHNn5oK7qfvyRZ4zxaoRMTidHuHFs8Mrxtik4EZFq"
        private const val SAS = "22zoJMtdu4tQc2PzL74ZUT7FrwgB1Udec8DdW4yw4BdG"

        /**
         * Each per-network field (vault directory, key aliases, push instance, notification id)
         * must differ from MAINNET's, or the networks share files, keys or notifications.
         * forPushInstance returns the first match in ALL.
         */
        val DEVNET = NetworkConfig(
            network = Network.DEVNET,
            apiBase = "https://api-dev.ledgerline.example/v1",
            platformOrigin = "https://platform-dev.ledgerline.example",
            cluster = "devnet",
            bonnMint = "CMzqSZMKFx4temNg6zr6JgEtUHfD7c8ThuMyAfxDASWw",
            raltevioVaultProgramId = RALTEVIO_VAULT,
            bonnCurveProgramId = BONN_CURVE,
            sasProgramId = SAS,
            vaultDirectory = "vault",
            deviceKeyAlias = "raltevio.wallet.device.v1",
            biometricKeyAlias = "raltevio.wallet.biometric.v1",
            webViewDataSuffix = null,
            pushInstance = "identity",
            rotationNotificationId = 1,
            launched = true,
        )

        val MAINNET = NetworkConfig(
            network = Network.MAINNET,
            apiBase = "https://api.ledgerline.example/v1",
            platformOrigin = "https://platform.ledgerline.example",
            cluster = "mainnet",
            // No mainnet mint yet.
            bonnMint = null,
            // Program ids are shared with devnet.
            raltevioVaultProgramId = RALTEVIO_VAULT,
            bonnCurveProgramId = BONN_CURVE,
            sasProgramId = SAS,
            // Kept apart from devnet's vault files.
            vaultDirectory = "vault-mainnet",
            deviceKeyAlias = "raltevio.wallet.mainnet.device.v1",
            biometricKeyAlias = "raltevio.wallet.mainnet.biometric.v1",
            webViewDataSuffix = "mainnet",
            pushInstance = "identity-mainnet",
            rotationNotificationId = 2,
            launched = false,
        )

        /**
         * This must stay below DEVNET and MAINNET. Companion properties initialise in declaration
         * order, so if it were placed above them, `of` would return nulls. The list follows
         * Network.entries order.
         */
        val ALL: List<NetworkConfig> = Network.entries.map { of(it) }

        /**
         * The when is exhaustive, so a new Network entry will not compile until it is mapped here.
         */
        fun of(network: Network): NetworkConfig = when (network) {
            Network.DEVNET -> DEVNET
            Network.MAINNET -> MAINNET
        }

        /** Reverse lookup for a push `instance`; null means "not one of our networks". */
        fun forPushInstance(instance: String): NetworkConfig? = ALL.firstOrNull { it.pushInstance == instance }
    }
}
