package raltevio.wallet.platform

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The lines the diagnostics screen shows, one fact a line, for support. They carry no cookie
 * values and no URL queries: what goes in is already cut to names and [PageLog.where].
 */
object DiagnosticsReport {

    /**
     * The session handed to the pages: where the cookie is set, the domain the server named for
     * it, how the handoff stands and which cookie names the jar holds there.
     */
    fun session(
        url: String?,
        domainKnown: Boolean,
        domain: String?,
        handoff: SessionHandoff.Status?,
        cookieNames: List<String>?,
    ): List<String> = listOf(
        "api ${PageLog.where(url)}",
        "cookie domain " + if (domainKnown) domain ?: "(host only)" else "(not seen yet)",
        "handoff " + when {
            handoff == null -> "none"
            !handoff.settled -> "waiting"
            handoff.accepted -> "accepted" + (handoff.domain?.let { " for $it" } ?: "")
            else -> "refused"
        },
        "cookies " + when {
            cookieNames == null -> "?"
            cookieNames.isEmpty() -> "none"
            else -> cookieNames.joinToString(" ")
        },
    )

    /** One line a log entry, oldest first: time, surface, "!" for a warning, the text. */
    fun log(entries: List<PageLog.Entry>): List<String> {
        val time = SimpleDateFormat("HH:mm:ss", Locale.US)
        return entries.map { entry ->
            listOfNotNull(
                time.format(Date(entry.atMillis)),
                entry.surface,
                "!".takeIf { entry.warning },
                entry.text,
            ).joinToString(" ")
        }
    }

    /** What one view says of itself, and what its page said when it was asked. */
    fun view(diagnosis: PlatformView.Diagnosis): List<String> = buildList {
        add(
            "view " + when {
                diagnosis.crashed -> "crashed"
                !diagnosis.created -> "not created"
                diagnosis.loaded -> "loaded"
                else -> "created"
            } + ", provider " + if (diagnosis.providerAvailable) "on" else "off",
        )
        add("at ${diagnosis.url ?: "?"}")
        add("session handed over ${if (diagnosis.handedOver) "yes" else "no"}, renewed ${diagnosis.renewed}")
        add(
            "page session " + when (val session = diagnosis.pageSession) {
                null -> "?"
                PageSession.SignedOut -> "signed out"
                is PageSession.SignedIn -> "signed in ${session.wallet}" + (session.identity?.let { " as $it" } ?: "")
            },
        )
        val page = diagnosis.page
        if (page == null) {
            add("page not asked")
        } else {
            add("page ${page.ready ?: "?"} ${page.path ?: "?"}, ${page.elements ?: "?"} elements")
            add("marker ${page.marker ?: "?"}, attribute ${page.attribute ?: "?"}")
            add("stored session ${page.stored ?: "?"}" + (page.verifiedHours?.let { ", verified ${it}h ago" } ?: ""))
            if (page.me != null || page.labels != null) add("probe /auth/me ${page.me ?: "?"}, /map/labels ${page.labels ?: "?"}")
            page.error?.let { add("error $it") }
        }
    }
}
