package raltevio.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import raltevio.wallet.platform.AppRoutes

/**
 * Main-canvas navigation state: the selected tab, the overlay flags, the Money
 * sub-view and the pending deep-link path.
 */
class AppShell {
    /** The bottom tab pill. */
    var tab: Tab by mutableStateOf(Tab.MAP)

    /**
     * The overlay flags are independent, so several can be true at once. show and showYou clear
     * them as a group.
     */
    var inbox: Boolean by mutableStateOf(false)
    var gear: Boolean by mutableStateOf(false)
    var diagnostics: Boolean by mutableStateOf(false)
    var debugTools: Boolean by mutableStateOf(false)
    var youWeb: Boolean by mutableStateOf(false)

    /** The Money tab's sub-view; `OVERVIEW` is the normal landing screen. */
    var moneyView: MoneyView by mutableStateOf(MoneyView.OVERVIEW)

    /** Pending deep-link path, captured by the default [openPath]. */
    var pendingPath: String? by mutableStateOf(null)

    /** Sink for a deep-link path. Defaults to storing it in [pendingPath]. */
    var openPath: (String) -> Unit = { pendingPath = it }

    /** Closes the inbox, gear and diagnostics overlays and switches to the surface's tab. */
    fun show(surface: AppRoutes.Surface) {
        // Unlike showYou, this leaves youWeb and debugTools as they are.
        inbox = false
        gear = false
        diagnostics = false
        // Exhaustive over Surface, so a new surface fails to compile until it is mapped here. No
        // surface maps to MONEY.
        tab = when (surface) {
            AppRoutes.Surface.MAP -> Tab.MAP
            AppRoutes.Surface.JURY -> Tab.JURY
            AppRoutes.Surface.YOU -> Tab.YOU
        }
    }

    /** Closes the inbox, gear, diagnostics and web overlays and switches to the YOU tab. */
    fun showYou() {
        inbox = false
        gear = false
        diagnostics = false
        youWeb = false
        tab = Tab.YOU
    }

    /** The Money tab's sub-view. */
    enum class MoneyView { OVERVIEW, SEND, RECEIVE, SWAP, NFTS }

    /** The bottom pill. */
    enum class Tab { MAP, JURY, MONEY, YOU }

    /**
     * Example: tabOnUnlock(MONEY, true) is YOU, and tabOnUnlock(MONEY, false) stays MONEY.
     */
    companion object {
        /** Taps that reveal the debug tools. */
        const val DEBUG_TAPS = 7

        /** The tab to show on unlock: YOU while a rotation is pending, else the current one. */
        fun tabOnUnlock(current: Tab, rotationPending: Boolean): Tab =
            if (rotationPending) Tab.YOU else current
    }
}
