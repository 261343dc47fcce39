/*
 * Compose screens for donating verification data and for managing donations later. DonationPrompt
 * renders the Donate state's terms, problem and buttons, and keeps the consent choices in saveable
 * state. It passes those choices down to the details panel and the two pickers, which report
 * changes back through callbacks. The prompt then calls donate, notNow or skipDonation on the
 * controller. DonationsSection reads DonationSettings for a key, shows the count and any erasure
 * note, and offers a delete that needs a confirming step before settings.delete is reachable.
 */
package raltevio.wallet.verify

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import raltevio.wallet.R
import raltevio.wallet.brandName
import raltevio.wallet.signer.TextSigner
import raltevio.wallet.verify.VerifyController.DonationProblem
import raltevio.wallet.verify.VerifyController.State.Donate

/**
 * Renders the consent prompt for the Donate state. Tone and band picked in the details panel are
 * sent only while the attribute box is ticked, so unticking keeps the picks on screen but donates
 * with null attributes.
 */
@Composable
fun DonationPrompt(controller: VerifyController, state: Donate) {
    // The consent choices start empty and are kept across recreation.
    var withAttributes by rememberSaveable { mutableStateOf(false) }
    // null means no swatch is chosen; otherwise TonePicker sets a swatch number from 1 to 10.
    var tone by rememberSaveable { mutableStateOf<Int?>(null) }
    // null means no band; otherwise one of the DonationAttributes.AGE_BANDS keys offered by
    // AgeBandPicker.
    var band by rememberSaveable { mutableStateOf<String?>(null) }
    val status = state.status

    Text(stringResource(R.string.donation_title), style = MaterialTheme.typography.headlineSmall)
    Text(
        stringResource(R.string.donation_intro, brandName()),
        style = MaterialTheme.typography.bodyMedium,
    )
    // maxSessions goes in as text, while the interval goes through the days plural, so the word
    // for day follows the locale's plural rules.
    Text(
        stringResource(R.string.donation_case, status.maxSessions.toString(), days(status.intervalDays)),
        style = MaterialTheme.typography.bodyMedium,
    )

    Term(R.string.donation_kept_title, stringResource(R.string.donation_kept_body))
    // Retention is worded by atMost, so 12 reads as one year and any other count, such as 6, uses
    // the months plural.
    Term(
        R.string.donation_how_long_title,
        stringResource(R.string.donation_how_long_body, atMost(status.retentionMonths)),
    )
    Term(R.string.donation_for_what_title, stringResource(R.string.donation_for_what_body))
    Term(R.string.donation_never_title, stringResource(R.string.donation_never_body))

    // Details stay one tap away, collapsed by default. A back press while they are open
    // closes them.
    var detailsShown by rememberSaveable { mutableStateOf(false) }
    // The handler is enabled only while the details are open, so otherwise a back press reaches
    // whatever handler encloses this screen.
    BackHandler(enabled = detailsShown) { detailsShown = false }
    TextButton(onClick = { detailsShown = !detailsShown }) {
        Text(stringResource(if (detailsShown) R.string.donation_details_hide else R.string.donation_details))
    }
    if (detailsShown) {
        // The panel holds no state of its own; it reads the prompt's saved choices and writes them
        // back through the callbacks, so closing and reopening the details keeps them.
        DonationDetails(
            status = status,
            withAttributes = withAttributes,
            onAttributes = { withAttributes = it },
            tone = tone,
            onTone = { tone = it },
            band = band,
            onBand = { band = it },
        )
    }

    // The problem with the last attempt, if there was one.
    when (state.problem) {
        // OUTDATED and RETRY only add a message and fall through to the normal Not now and Give
        // buttons below; the other two end the prompt early.
        DonationProblem.OUTDATED -> Problem(stringResource(R.string.donation_outdated))
        DonationProblem.NOT_YOURS -> Problem(stringResource(R.string.donation_not_yours))
        DonationProblem.TOO_LATE -> Problem(stringResource(R.string.donation_too_late))
        DonationProblem.RETRY -> Problem(stringResource(R.string.donation_failed))
        null -> Unit
    }

    if (state.problem == DonationProblem.NOT_YOURS || state.problem == DonationProblem.TOO_LATE) {
        // These problems only offer skipping the donation.
        Button(onClick = { controller.skipDonation() }) {
            Text(stringResource(R.string.verify_done))
        }
        // Returning from a composable just stops emitting, so the progress bar and action row are
        // absent while either of these problems is set.
        return
    }

    // Shown only while a request is running.
    if (state.working) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons are disabled while working, so neither notNow nor donate can be called
        // again until the pending request ends.
        Button(onClick = { controller.notNow() }, enabled = !state.working, modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.donation_not_now))
        }
        // With the box unticked this calls donate(null) even if tone or band were picked; ticked
        // with nothing picked, it still sends DonationAttributes(null, null).
        Button(
            onClick = {
                controller.donate(
                    if (withAttributes) DonationAttributes(tone, band) else null,
                )
            },
            enabled = !state.working,
            modifier = Modifier.weight(1f),
        ) {
            // The give label switches to the saving text for as long as working is true.
            Text(stringResource(if (state.working) R.string.donation_saving else R.string.donation_give))
        }
    }
}

/**
 * The longer text shown behind the details button: where the data is kept, who may read
 * it, how to withdraw, and the optional attribute-sharing block.
 */
@Composable
private fun DonationDetails(
    status: DonationStatus,
    withAttributes: Boolean,
    onAttributes: (Boolean) -> Unit,
    tone: Int?,
    onTone: (Int?) -> Unit,
    band: String?,
    onBand: (String?) -> Unit,
) {
    Term(R.string.donation_where_title, stringResource(R.string.donation_where_body))
    Term(R.string.donation_who_title, stringResource(R.string.donation_who_body))
    // The withdraw text formats status.erasureDays through the days plural, as the prompt does for
    // the interval.
    Term(R.string.donation_withdraw_title, stringResource(R.string.donation_withdraw_body, days(status.erasureDays)))
    Text(stringResource(R.string.donation_adults), style = MaterialTheme.typography.bodySmall)
    Text(stringResource(R.string.donation_decline_note), style = MaterialTheme.typography.bodySmall)

    // The whole row is the toggle target with a checkbox role. The Checkbox gets a null handler so
    // a tap is handled once, by the row.
    Row(
        modifier = Modifier.fillMaxWidth()
            .toggleable(value = withAttributes, role = Role.Checkbox, onValueChange = onAttributes),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Checkbox(checked = withAttributes, onCheckedChange = null)
        Column {
            Text(stringResource(R.string.donation_attributes_consent), style = MaterialTheme.typography.titleSmall)
            Text(stringResource(R.string.donation_attributes_explain), style = MaterialTheme.typography.bodySmall)
        }
    }
    // The pickers are hidden when unticked, but tone and band keep their values in the caller.
    if (withAttributes) {
        TonePicker(tone = tone, onChange = onTone)
        AgeBandPicker(ageBand = band, onChange = onBand)
    }
}

/** A duration in whole days. */
@Composable
private fun days(n: Int): String = pluralStringResource(R.plurals.donation_days, n, n)

/** A retention period in months, worded as one year when it is exactly twelve months. */
@Composable
private fun atMost(months: Int): String = when (months) {
    // Exactly 12 uses the fixed one-year text; any other count is both the plural quantity and its
    // format argument, e.g. 18 gives the months plural filled with 18.
    MONTHS_PER_YEAR -> stringResource(R.string.donation_one_year)
    else -> pluralStringResource(R.plurals.donation_months, months, months)
}

/**
 * Shows a titled paragraph; the title is a resource id resolved here, while the body arrives
 * already resolved so callers can format arguments into it.
 */
@Composable
private fun Term(title: Int, body: String) {
    Column {
        Text(stringResource(title), style = MaterialTheme.typography.titleSmall)
        Text(body, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun Problem(text: String) {
    // Problem text uses the theme's error colour.
    Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Ten round swatches in rows of five, each a radio-style choice labelled by its number.
 * Tapping the selected swatch clears the choice.
 */
@Composable
private fun TonePicker(tone: Int?, onChange: (Int?) -> Unit) {
    Text(stringResource(R.string.donation_tone_label), style = MaterialTheme.typography.titleSmall)
    // The ten indices chunked by five give two rows, 0 to 4 and 5 to 9.
    MONK_SWATCHES.indices.chunked(SWATCHES_PER_ROW).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { index ->
                val swatch = index + 1
                // Swatches are numbered from 1, so index 0 is swatch 1 and tone holds that number.
                val selected = tone == swatch
                val label = stringResource(R.string.donation_tone, swatch)
                // The selected swatch gets a 3 dp primary border instead of a 1 dp outline.
                // Tapping it again sends null, and tapping another sends its number.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .border(
                            width = if (selected) 3.dp else 1.dp,
                            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                            shape = CircleShape,
                        )
                        .background(Color(MONK_SWATCHES[index]), CircleShape)
                        // The number is the accessible channel; the colour alone never is.
                        .selectable(
                            selected = selected,
                            role = Role.RadioButton,
                            onClick = { onChange(if (selected) null else swatch) },
                        )
                        .semantics(mergeDescendants = false) { contentDescription = label },
                )
            }
        }
    }
    // Below the grid, a line names the chosen number or shows the no-tone text.
    Text(
        tone?.let { stringResource(R.string.donation_tone, it) } ?: stringResource(R.string.donation_tone_none),
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Age band as radio buttons; choosing no band is offered as the first option. */
@Composable
private fun AgeBandPicker(ageBand: String?, onChange: (String?) -> Unit) {
    Text(stringResource(R.string.donation_age_label), style = MaterialTheme.typography.titleSmall)
    // null is prepended so that no band is the first radio option, and it is selected whenever
    // ageBand is null.
    for (band in listOf<String?>(null) + DonationAttributes.AGE_BANDS) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .selectable(selected = ageBand == band, role = Role.RadioButton, onClick = { onChange(band) }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The RadioButton has no handler; the row's selectable handles the tap.
            RadioButton(selected = ageBand == band, onClick = null)
            // getValue requires every band in AGE_BANDS to have an entry in AGE_BAND_WORDS.
            Text(
                if (band != null) stringResource(AGE_BAND_WORDS.getValue(band))
                else stringResource(R.string.donation_age_none),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Compared with retentionMonths in atMost.
 */
private const val MONTHS_PER_YEAR = 12
/**
 * Five per row lays the ten swatches out as two rows.
 */
private const val SWATCHES_PER_ROW = 5

/** The ten Monk skin tone swatches as ARGB values, lightest first. */
private val MONK_SWATCHES = listOf(
    0xFFF6EDE4,
    0xFFF3E7DB,
    0xFFF7EAD0,
    0xFFEADABA,
    0xFFD7BD96,
    0xFFA07E56,
    0xFF825C43,
    0xFF604134,
    0xFF3A312A,
    0xFF292420,
)

/** One word per band, so the radio group is words and never a row of digits. */
private val AGE_BAND_WORDS = mapOf(
    "18-24" to R.string.donation_age_18_24,
    "25-34" to R.string.donation_age_25_34,
    "35-44" to R.string.donation_age_35_44,
    "45-54" to R.string.donation_age_45_54,
    "55-64" to R.string.donation_age_55_64,
    "65+" to R.string.donation_age_65_plus,
)

/**
 * The settings section for donations: how many are on file, notes on erasure, and a
 * two-step delete. It shows nothing until loaded or when there is nothing to report.
 */
@Composable
fun DonationsSection(settings: DonationSettings, key: TextSigner) {
    // Only software keys load the donation record.
    if (!key.hardware) LaunchedEffect(key.address) { settings.load(key) }
    val state = settings.state
    // Any state other than Ready, such as before load completes, renders nothing.
    if (state !is DonationSettings.State.Ready) return
    // With no donations, no note and no failure, the section stays hidden, divider and title
    // included.
    if (state.donations <= 0 && state.note == null && !state.failed) return

    HorizontalDivider()
    Text(stringResource(R.string.donation_settings_title), style = MaterialTheme.typography.titleMedium)

    // An erasure note can show even when the count has dropped to zero.
    when (val note = state.note) {
        null -> Unit
        DonationSettings.Note.Erased ->
            Text(stringResource(R.string.donation_settings_deleted_erased), style = MaterialTheme.typography.bodyMedium)
        is DonationSettings.Note.Pending ->
            Text(stringResource(R.string.donation_settings_deleted_pending, days(note.days)), style = MaterialTheme.typography.bodyMedium)
    }

    // The count and delete controls appear only when at least one donation is on file.
    if (state.donations > 0) {
        Text(
            pluralStringResource(R.plurals.donation_settings_count, state.donations, state.donations),
            style = MaterialTheme.typography.bodyMedium,
        )
        // While confirming, the erasure warning and the keep and delete buttons replace the single
        // delete button.
        if (state.confirming) {
            Text(stringResource(R.string.donation_settings_delete_confirm, days(state.erasureDays)), style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keep and delete are both disabled while working, and the delete label shows the
                // saving text.
                OutlinedButton(onClick = settings::keep, enabled = !state.working) {
                    Text(stringResource(R.string.donation_settings_keep))
                }
                // delete is given the same key that load received.
                Button(onClick = { settings.delete(key) }, enabled = !state.working) {
                    Text(stringResource(if (state.working) R.string.donation_saving else R.string.donation_settings_delete))
                }
            }
        } else {
            // This first step only calls askDelete; settings.delete is reachable only from the
            // confirming branch above.
            OutlinedButton(onClick = settings::askDelete) {
                Text(stringResource(R.string.donation_settings_delete))
            }
        }
    }

    // The failure message is shown last and does not depend on the count, which is why failed
    // alone gets past the guard at the top.
    if (state.failed) Problem(stringResource(R.string.donation_settings_failed))
}
