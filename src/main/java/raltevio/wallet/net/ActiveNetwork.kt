package raltevio.wallet.net

/**
 * The network this process talks to, fixed for the life of the process.
 *
 * It is read by [Endpoints]. A second [install] with a different config in the
 * same process fails loudly instead of switching networks underneath running
 * code.
 */
object ActiveNetwork {

    @Volatile
    private var installed: NetworkConfig? = null

    /** The fresh-install answer when nothing has been installed. */
    val config: NetworkConfig
        get() = installed ?: NetworkConfig.of(Network.FRESH_INSTALL)

    @Synchronized
    fun install(config: NetworkConfig) {
        // Read under the lock, so two racing installs cannot both see null and both succeed.
        val current = installed
        // An equal config may be installed again; only a different one fails.
        check(current == null || current == config) {
            "this process is on ${current?.network?.id}; switching needs a new process"
        }
        installed = config
    }
}
