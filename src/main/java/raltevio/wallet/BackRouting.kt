package raltevio.wallet

import raltevio.wallet.platform.AppRoutes
import raltevio.wallet.send.SendController
import raltevio.wallet.solanapay.SolanaPayController
import raltevio.wallet.swap.SwapController
import raltevio.wallet.verify.VerifyController
import raltevio.wallet.you.YouController

/**
 * Where "back" is spent. This decides the next step from facts the owner holds, so the
 * predicate is pure.
 */
object BackRouting {

    private const val FOCUS_KEY = "view"
    private const val FOCUS_VALUE = "focus"

    /**
     * In-page path at which the shell speaks for itself. Read off the path proper: a missing
     * address counts as home.
     *
     * @param path the page's own path when it has told one ([Page.path]), else unknown.
     * @param group who the reader is acting as, when the You surface is showing someone.
     */
    fun isHome(surface: AppRoutes.Surface, path: String?, group: String? = null): Boolean {
        val address = path ?: return true
        val page = address.substringBefore('#').substringBefore('?').trimEnd('/').ifEmpty { "/" }
        return when (surface) {
            AppRoutes.Surface.MAP -> page == "/" && !isFocus(address)
            AppRoutes.Surface.JURY -> page == "/jury" || page == "/jury/tasks"
            // Acting as someone, only their own front door is home.
            AppRoutes.Surface.YOU ->
                group == null || page.lowercase() == homeOf(group).lowercase()
        }
    }

    /** Whether the query asks for the focus view (`view=focus`). */
    private fun isFocus(address: String): Boolean =
        address.substringBefore('#').substringAfter('?', "")
            .split('&')
            .any { token ->
                token.substringBefore('=') == FOCUS_KEY && token.substringAfter('=', "") == FOCUS_VALUE
            }

    /** The front door of the group the reader is acting as. */
    fun homeOf(group: String): String = "/group/$group"

    /** What the system back should do. */
    sealed interface Step {
        /** Close the inbox. */
        data object CloseInbox : Step

        /** Close the diagnostics layer on the gear page. */
        data object CloseDiagnostics : Step

        /** Dismiss the gear page. */
        data object CloseGear : Step

        /** Go back one entry in the web page's own history. */
        data object PageBack : Step

        /** Send the web page back to its surface's home. */
        data object PageHome : Step

        /** Nothing left to unwind: let go. */
        data object Leave : Step

        /** Return to the native You surface. */
        data object NativeYou : Step

        /** Return to the map. */
        data object ShowMap : Step

        /** Settle the money tab as [money] says. */
        data class OnMoney(val money: Money) : Step
    }

    /** Where to settle the money tab, as [money] reads it. */
    enum class Money {
        /** Leave it as found: work is still in flight. */
        STAY,

        /** Clear the pending move. */
        CLEAR_MOVE,

        /** Clear the send or swap side. */
        CLEAR_SEND,
        CLEAR_SWAP,

        /** Return to the money overview. */
        OVERVIEW,

        /** Leave the money tab for the map. */
        MAP,
    }

    /** One page's words about itself at the moment the hardware back key is read. */
    data class Page(val canGoBack: Boolean, val path: String?)

    /** The one system back. Whatever layer is nearest answers it, and what is behind it waits. */
    fun shell(
        tab: AppShell.Tab,
        inbox: Boolean,
        gear: Boolean,
        diagnostics: Boolean,
        money: Money,
        youWeb: Boolean,
        actingGroup: String?,
        page: Page?,
    ): Step {
        // The inbox outranks everything.
        if (inbox) return Step.CloseInbox

        // Diagnostics is a layer on the gear page, so it closes first.
        if (gear && tab == AppShell.Tab.YOU) {
            return if (diagnostics) Step.CloseDiagnostics else Step.CloseGear
        }

        return when (tab) {
            // Web tabs unwind their page first; at home, Map lets go and Jury returns to the map.
            AppShell.Tab.MAP -> page?.let { web(AppRoutes.Surface.MAP, it, group = null) } ?: Step.Leave
            AppShell.Tab.JURY -> page?.let { web(AppRoutes.Surface.JURY, it, group = null) } ?: Step.ShowMap
            // Acting as someone walks that group's pages first; otherwise the You web page
            // unwinds before handing back to the native You surface.
            AppShell.Tab.YOU ->
                if (actingGroup != null) {
                    page?.let { web(AppRoutes.Surface.YOU, it, actingGroup) } ?: Step.ShowMap
                } else if (!youWeb) {
                    Step.ShowMap
                } else when {
                    page?.canGoBack == true -> Step.PageBack
                    else -> Step.NativeYou
                }
            AppShell.Tab.MONEY -> when (money) {
                Money.MAP -> Step.ShowMap
                else -> Step.OnMoney(money)
            }
        }
    }

    /**
     * A web surface unwinds its own history first, then walks its client-router home, and only
     * then lets go. Null when the page is already home.
     */
    private fun web(surface: AppRoutes.Surface, page: Page, group: String?): Step? = when {
        page.canGoBack -> Step.PageBack
        !isHome(surface, page.path, group) -> Step.PageHome
        else -> null
    }

    /** Whether back has a move of its own to take back. */
    fun moveTakesBack(move: YouController.Move): Boolean =
        move is YouController.Move.Working ||
            move is YouController.Move.Quoted ||
            move is YouController.Move.DepositPlanned

    /**
     * Back on the money tab: settle the side that is still mounted, or give up the view to the
     * map. A machine still doing its own work keeps the back to itself.
     */
    fun money(
        view: AppShell.MoneyView,
        send: SendController.State,
        swap: SwapController.State,
        move: YouController.Move,
    ): Money {
        if (move is YouController.Move.Working) return Money.STAY
        if (move is YouController.Move.Quoted || move is YouController.Move.DepositPlanned) {
            return Money.CLEAR_MOVE
        }
        return when (view) {
            AppShell.MoneyView.SEND -> when (send) {
                SendController.State.Sending, SendController.State.Moving -> Money.STAY
                is SendController.State.Planned, is SendController.State.Device,
                is SendController.State.Failed, is SendController.State.MovedNotSent -> Money.CLEAR_SEND
                else -> Money.OVERVIEW
            }
            AppShell.MoneyView.SWAP -> when (swap) {
                SwapController.State.Sending, SwapController.State.Moving -> Money.STAY
                is SwapController.State.Planned, is SwapController.State.Device,
                is SwapController.State.AmountRefused, is SwapController.State.DecimalsUnknown -> Money.CLEAR_SWAP
                else -> Money.OVERVIEW
            }
            AppShell.MoneyView.RECEIVE, AppShell.MoneyView.NFTS -> Money.OVERVIEW
            // From the overview, back goes to the map.
            AppShell.MoneyView.OVERVIEW -> Money.MAP
        }
    }

    enum class Check { STAY, CANCEL, ASK_STOP, DONE, SKIP_DONATION, LEAVE_HANDOFF }

    /**
     * What back does to the verification, given where it stands. Working states STAY; steps
     * holding the reader's input ask before stopping.
     */
    fun check(state: VerifyController.State): Check = when (state) {
        VerifyController.State.Idle,
        VerifyController.State.Checking,
        VerifyController.State.Binding,
        is VerifyController.State.ClaimUsername -> Check.STAY
        VerifyController.State.Capturing,
        is VerifyController.State.OneMore,
        is VerifyController.State.ChoosePassword -> Check.ASK_STOP
        is VerifyController.State.Passed -> Check.DONE
        is VerifyController.State.Donate ->
            if (state.working) Check.STAY else Check.SKIP_DONATION
        is VerifyController.State.HandoffDone -> Check.LEAVE_HANDOFF
        else -> Check.CANCEL
    }

    /** Whether back closes the payment: not while it is idle or sending. */
    fun closesPayment(state: SolanaPayController.State): Boolean = when (state) {
        SolanaPayController.State.Idle,
        is SolanaPayController.State.Sending -> false
        else -> true
    }
}
