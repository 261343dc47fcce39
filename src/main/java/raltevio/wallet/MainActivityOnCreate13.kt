/*
 * Forwards each given path to the activity's openPath, as a callable.
 */
package raltevio.wallet

internal class MainActivityOnCreate13(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(path: String) = activity.openPath(path)
}
