package raltevio.wallet.net

/**
 * Where the platform backend lives for the network this process runs on.
 *
 * The current endpoints are read from [ActiveNetwork.config].
 */
data class Endpoints(val apiBase: String) {

    fun url(path: String): String {
        // The path is appended as is and nothing inserts a separator, so the slash has to come
        // with it.
        require(path.startsWith("/")) { "an API path starts with a slash: $path" }
        return apiBase + path
    }

    companion object {
        /** The endpoints for the process's network, which does not change while it runs. */
        val current: Endpoints
            get() = Endpoints(ActiveNetwork.config.apiBase)
    }
}
