/*
 * The states the live username field can show; only Taken and Available carry the trimmed handle
 * they answer for.
 */
package raltevio.wallet.account

sealed interface LiveUsername {
    data object Quiet : LiveUsername

    data object Invalid : LiveUsername

    data object Checking : LiveUsername

    data class Taken(val name: String) : LiveUsername

    data class Available(val name: String) : LiveUsername
}
