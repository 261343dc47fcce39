package raltevio.wallet

import raltevio.wallet.platform.AppRoutes
import raltevio.wallet.platform.PlatformOrigin
import raltevio.wallet.platform.PlatformView
import raltevio.wallet.platform.SessionHandoff

/**
 * The platform views the wallet hosts, one per surface.
 *
 * [views] maps each surface to its view, [origin] is where they are loaded from,
 * and [handoff], when present, carries the session across to them.
 */
class WebPage(
  val views: Map<AppRoutes.Surface, PlatformView>,
  val origin: PlatformOrigin,
  val handoff: SessionHandoff? = null,
) {
  /**
   * getValue throws NoSuchElementException when no view is mapped to the surface.
   */
  fun view(surface: AppRoutes.Surface): PlatformView = views.getValue(surface)

  /**
   * Read from views on each access rather than copied once.
   */
  val all: Collection<PlatformView>
    get() = views.values
}
