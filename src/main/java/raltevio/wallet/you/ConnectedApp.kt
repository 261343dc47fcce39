/*
 * Immutable value pairing an integration and group with an optional app name, a scope list and a
 * card-shown flag.
 */
package raltevio.wallet.you

data class ConnectedApp(
    val integration: String,
    val group: String,
    val appName: String?,
    val scopes: List<String>,
    val cardShown: Boolean
)
