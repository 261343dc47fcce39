/*
 * Renders a diagnostics screen that shows session cookie details, a report from each web view and
 * the recent page log. Bumping `generation` reruns the first `LaunchedEffect`, which rebuilds the
 * session and log lines and asks every view to diagnose itself. A probe calls `probe()` on every
 * view and sets `probing`, and the second effect then waits and bumps `generation`, so a fresh
 * read follows each probe.
 */
package raltevio.wallet

import android.webkit.CookieManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import raltevio.wallet.net.SessionCookieScope
import raltevio.wallet.platform.AppRoutes
import raltevio.wallet.platform.DiagnosticsReport
import raltevio.wallet.platform.PageLog
import raltevio.wallet.platform.PlatformView

/**
 * The diagnostics surface: shows the session state, what each platform view reports
 * about itself, and the recent page log.
 */
@Composable
fun WebDiagnosticsScreen(web: WebPage, onBack: () -> Unit) {
    // Serves only as the key of the first effect, so each increment triggers one rebuild.
    var generation by remember { mutableIntStateOf(0) }
    var probing by remember { mutableStateOf(false) }
    // Keyed by surface, so a later answer replaces an earlier one; entries are not cleared on
    // refresh and stay until that view answers again.
    var diagnoses by remember { mutableStateOf(mapOf<AppRoutes.Surface, PlatformView.Diagnosis>()) }
    var log by remember { mutableStateOf<List<String>>(emptyList()) }
    var session by remember { mutableStateOf<List<String>>(emptyList()) }

    // Session and log section rebuild on every refresh; view diagnoses arrive
    // asynchronously from the page.
    LaunchedEffect(generation) {
        // With no handoff, both `url` and `names` are null, and cookie reading is skipped;
        // `runCatching` also turns any failure in reading or parsing cookies into null.
        val handoff = web.handoff
        val url = handoff?.url
        val names = url?.let {
            runCatching { PageLog.cookieNames(CookieManager.getInstance().getCookie(it)) }.getOrNull()
        }
        session = DiagnosticsReport.session(
            url,
            SessionCookieScope.known,
            SessionCookieScope.domain,
            web.handoff?.status,
            names,
        )
        log = DiagnosticsReport.log(PageLog.recent.entries())
        // Answers may arrive after this effect returns, so each one merges into the current map
        // rather than replacing it.
        web.all.forEach { view -> view.diagnose { d -> diagnoses = diagnoses + (d.surface to d) } }
    }
    // After a probe, give the views time to answer, then refresh.
    LaunchedEffect(probing) {
        if (probing) {
            delay(PROBE_WAIT_MILLIS)
            probing = false
            generation++
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.diag_title), style = MaterialTheme.typography.headlineSmall)
        TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
    }
    Text(stringResource(R.string.diag_intro), style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Rereads the current state without asking the views to probe.
        Button(onClick = { generation++ }) { Text(stringResource(R.string.diag_run)) }
        // Disabled during the wait, so probes cannot stack while the first is pending.
        TextButton(
            enabled = !probing,
            onClick = {
                web.all.forEach { it.probe() }
                probing = true
            },
        ) { Text(stringResource(R.string.diag_run_probe)) }
    }
    Text(stringResource(R.string.diag_probe_note), style = MaterialTheme.typography.bodySmall)

    HorizontalDivider()
    Text(stringResource(R.string.diag_session_title), style = MaterialTheme.typography.titleMedium)
    session.forEach { Mono(it) }

    HorizontalDivider()
    Text(stringResource(R.string.diag_views_title), style = MaterialTheme.typography.titleMedium)
    // Headings come from `web.views`, so a surface that has not answered shows only its name; an
    // enum name `FOO_BAR` is shown as `Foo_bar`.
    web.views.keys.forEach { surface ->
        Text(surface.name.lowercase().replaceFirstChar { it.uppercase() }, style = MaterialTheme.typography.titleSmall)
        diagnoses[surface]?.let { d -> DiagnosticsReport.view(d).forEach { Mono(it) } }
    }

    HorizontalDivider()
    Text(stringResource(R.string.diag_log_title), style = MaterialTheme.typography.titleMedium)
    // The placeholder shows only when the log is empty, before any entries would be listed.
    if (log.isEmpty()) {
        Text(stringResource(R.string.diag_log_empty), style = MaterialTheme.typography.bodySmall)
    }
    log.forEach { Mono(it) }
}

/**
 * Shows report lines in small monospace text so that columns and values line up.
 */
@Composable
private fun Mono(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
}

/** How long a probe answer may take before the diagnostics move on. */
private const val PROBE_WAIT_MILLIS = 2500L
