package raltevio.wallet.platform

/**
 * The routing contract. A pure lookup from a routed path or an entry kind to a
 * front-end surface: the native screen (and any context), the web surface to open,
 * or a stay. One contract keeps entry and in-app navigation in agreement.
 *
 * The verify path is rebuilt against the platform origin so the handoff can be
 * parsed from a full URL.
 */
object AppRoutes {

    /** A front-end surface. The composition root owns the actual views. */
    enum class Surface { MAP, JURY, YOU }

    /**
     * An app node. Nodes with no native surface route to a web surface.
     */
    sealed interface Route {
        data object You : Route
        data object Inbox : Route

        /** A group, named by its address. */
        data class Group(val address: String, val path: String) : Route

        /** In-app profile editing, opened on the you surface. */
        data class YouWeb(val path: String) : Route

        data class Check(val handoff: VerifyHandoff) : Route
        data class Web(val surface: Surface, val path: String) : Route
    }

    fun route(path: String, origin: PlatformOrigin, ownUsername: String?): Route {
        // Query and fragment are dropped before matching, so "/profile/edit?tab=1#top" matches as
        // "/profile/edit"; routes still carry the full path.
        val clean = path.substringBefore('?').substringBefore('#')
        // Empty pieces are dropped, so "/profile/", "//profile" and "profile" all give
        // ["profile"].
        val segments = clean.split('/').filter { it.isNotEmpty() }
        return when {
            // Matched on the clean path, but the handoff is parsed from the full path so its query
            // survives; an unparseable handoff opens on the map.
            clean == "/verify" || clean == "/verify/" ->
                origin.verifyHandoff(origin.origin + path)?.let(Route::Check)
                    ?: Route.Web(Surface.MAP, path)

            segments == listOf("profile") -> Route.You
            segments == listOf("profile", "edit") -> Route.YouWeb(path)
            // Case-insensitive; a null username never matches, so every profile then opens on the
            // map. This must come before the next clause.
            segments.size == 2 &&
                segments[0] == "profile" &&
                ownUsername?.lowercase() == segments[1].lowercase() -> Route.You
            // Any other profile is someone else's and opens on the map.
            segments.size == 2 && segments[0] == "profile" -> Route.Web(Surface.MAP, path)
            segments == listOf("notifications") -> Route.Inbox
            // Deeper paths under a group still route to it; an address failing the pattern opens
            // on the map.
            segments.size >= 2 && segments[0] == "group" && GROUP_ADDRESS.matches(segments[1]) ->
                Route.Group(segments[1], path)
            // Covers "/jury" and every path below it.
            segments.firstOrNull() == "jury" -> Route.Web(Surface.JURY, path)
            else -> Route.Web(Surface.MAP, path)
        }
    }

    /**
     * Who an entry acts as, independent of where it lands. Computed from the
     * destination and the held groups. null keeps the current action mode.
     */
    sealed interface Acting {
        data object Self : Acting
        data class AsGroup(val address: String) : Acting
    }

    /** Where navigation goes. */
    sealed interface Where {
        /** A native surface for the route. */
        data class Native(val route: Route) : Where

        data class Open(val surface: Surface, val path: String) : Where

        /** Already on the destination. */
        data object Stay : Where
    }

    /**
     * A null acting keeps the current action mode.
     */
    data class Decision(val where: Where, val acting: Acting? = null)

    /**
     * The routing decision for in-app navigation to `route` while on `current`.
     * [GROUP_ADDRESS.matches] is checked by [route].
     */
    fun decide(
        current: Surface,
        route: Route,
        memberOf: Set<String>,
    ): Decision = when (route) {
        // The mailbox and the check are native screens that keep the current action mode.
        is Route.Inbox, is Route.Check -> Decision(Where.Native(route))
        // You is one native screen under either front end.
        is Route.You -> Decision(Where.Native(route), Acting.Self)
        is Route.YouWeb -> Decision(
            if (current == Surface.YOU) Where.Stay else Where.Open(Surface.YOU, route.path),
            Acting.Self,
        )
        is Route.Web -> Decision(
            if (route.surface == current) Where.Stay else Where.Open(route.surface, route.path),
        )
        // A held group is acted as in place; otherwise the group is opened on the map.
        is Route.Group -> if (route.address in memberOf) {
            Decision(Where.Stay, Acting.AsGroup(route.address))
        } else {
            // Not held: from you the group opens on the map; on the map or jury it stays.
            Decision(if (current == Surface.YOU) Where.Open(Surface.MAP, route.path) else Where.Stay)
        }
    }

    /**
     * Entry with no current surface. Links to a held group enter through you and
     * act as that group.
     */
    fun forOutside(route: Route, memberOf: Set<String>): Decision = when (route) {
        is Route.Group -> if (route.address in memberOf) {
            Decision(Where.Open(Surface.YOU, route.path), Acting.AsGroup(route.address))
        } else {
            // Not a member: open it on the map.
            Decision(Where.Open(Surface.MAP, route.path))
        }
        is Route.YouWeb -> Decision(Where.Open(Surface.YOU, route.path), Acting.Self)
        is Route.Web -> Decision(Where.Open(route.surface, route.path))
        is Route.You -> Decision(Where.Native(route), Acting.Self)
        is Route.Inbox, is Route.Check -> Decision(Where.Native(route))
    }

    private val GROUP_ADDRESS = Regex("^[1-9A-HJ-NP-Za-km-z]{32,44}$")
}
