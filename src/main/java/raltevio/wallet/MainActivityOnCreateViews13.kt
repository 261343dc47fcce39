/*
 * Adapts the activity's route method into a two-argument function, passing surface and path
 * unchanged.
 */
package raltevio.wallet

import raltevio.wallet.platform.AppRoutes
import raltevio.wallet.platform.PlatformView

internal class MainActivityOnCreateViews13(private val activity: MainActivity) :
    (AppRoutes.Surface, String) -> PlatformView.Routing {
    override fun invoke(surface: AppRoutes.Surface, path: String): PlatformView.Routing =
        activity.route(surface, path)
}
