/*
 * Renders the hardware-wallet unlock steps as Compose content: intro, device search, permission
 * check, path choice and address confirmation. Each screen reads one UnlockController screen state
 * and forwards taps to controller methods, such as searchHardware, connectHardware or
 * chooseHardwareCandidate. The functions emit sibling Text and Button calls with no container of
 * their own, so the caller's layout arranges them. Action buttons are disabled while
 * controller.busy is true. Path candidates are grouped by splitCandidates and drawn by
 * CandidateLines, which the confirm screen reuses, and Ledger prompts and problems map their
 * values to string resources.
 */
package raltevio.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import raltevio.wallet.doors.HardwareDoor
import raltevio.wallet.ledger.FoundDevice
import raltevio.wallet.ledger.LedgerPath
import raltevio.wallet.ledger.LedgerProblem
import raltevio.wallet.ledger.LedgerPrompt
import raltevio.wallet.ledger.textResource

/**
 * Entry step of the hardware flow; it shows a title and a body that includes appName().
 */
@Composable
internal fun HardwareIntroScreen(controller: UnlockController) {
    Text(
        text = stringResource(R.string.hardware_intro_title),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        text = stringResource(R.string.hardware_intro_body, appName()),
        style = MaterialTheme.typography.bodyMedium,
    )
    // Starts a device search, which leads to the search screen state.
    Button(
        onClick = { controller.searchHardware() },
        enabled = !controller.busy,
    ) { Text(stringResource(R.string.hardware_search)) }
    TextButton(
        onClick = { controller.back() },
        enabled = !controller.busy,
    ) { Text(stringResource(R.string.action_back)) }
}

/**
 * Lists the devices found by a scan, each as a button that calls connectHardware with that device.
 */
@Composable
internal fun HardwareSearchScreen(controller: UnlockController, screen: UnlockController.Screen.HardwareSearch) {
    Text(
        text = stringResource(R.string.hardware_search_title),
        style = MaterialTheme.typography.headlineSmall,
    )
    // The branches are checked in order, so while scanning only the searching text shows, even if
    // devices are already listed.
    when {
        screen.scanning -> Text(
            text = stringResource(R.string.hardware_searching),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The not-found text shows only after a scan has ended with no devices and no controller
        // notice; a non-null notice suppresses it.
        screen.devices.isEmpty() && controller.notice == null -> Text(
            text = stringResource(R.string.ledger_problem_not_found),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // Devices stay listed and tappable while a scan is still running.
    screen.devices.forEach { device ->
        OutlinedButton(
            onClick = { controller.connectHardware(device) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !controller.busy,
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(device.name, style = MaterialTheme.typography.bodyLarge)
                // The model is formatted into a USB or a Bluetooth line, chosen by overUsb.
                Text(
                    text = stringResource(
                        if (device.overUsb) R.string.hardware_device_usb
                        else R.string.hardware_device_bluetooth,
                        device.model,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    // Rescanning is offered only once the current scan has stopped, so two scans are never started
    // from this screen.
    if (!screen.scanning) {
        Button(
            onClick = { controller.searchHardware() },
            enabled = !controller.busy,
        ) { Text(stringResource(R.string.hardware_scan_again)) }
    }
    TextButton(
        onClick = { controller.back() },
        enabled = !controller.busy,
    ) { Text(stringResource(R.string.action_back)) }
}

/**
 * Shows brand-specific permission text, then the connected device's name and app version and its
 * blind-signing state.
 */
@Composable
internal fun HardwarePermissionScreen(
    controller: UnlockController,
    screen: UnlockController.Screen.HardwarePermission,
) {
    Text(
        text = stringResource(R.string.ledger_permission_title, brandName()),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        text = stringResource(R.string.ledger_permission_body, brandName()),
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        text = stringResource(R.string.ledger_permission_blind_signing, brandName()),
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        text = stringResource(R.string.ledger_permission_transfers),
        style = MaterialTheme.typography.bodySmall,
    )
    // Below the divider come the values read from the device, as opposed to the fixed explanatory
    // text above it.
    HorizontalDivider()
    Text(
        text = stringResource(R.string.hardware_device_line, screen.deviceName, screen.appVersion),
        style = MaterialTheme.typography.bodySmall,
    )
    // Blind signing off is drawn in the error color; when it is on, the normal onSurface color is
    // used.
    Text(
        text = stringResource(
            if (screen.blindSigningEnabled) R.string.ledger_blind_signing_on
            else R.string.ledger_blind_signing_off,
        ),
        style = MaterialTheme.typography.bodyMedium,
        color = if (screen.blindSigningEnabled) MaterialTheme.colorScheme.onSurface
        else MaterialTheme.colorScheme.error,
    )
    // Recheck is offered only while blind signing reads as off, so the user can enable it on the
    // device and query it again.
    if (!screen.blindSigningEnabled) {
        TextButton(
            onClick = { controller.recheckBlindSigning() },
            enabled = !controller.busy,
        ) { Text(stringResource(R.string.action_recheck)) }
    }
    // Allow is gated only by busy, not by blindSigningEnabled.
    Button(
        onClick = { controller.acceptHardwarePermission() },
        enabled = !controller.busy,
    ) { Text(stringResource(R.string.ledger_permission_allow)) }
    TextButton(
        onClick = { controller.back() },
        enabled = !controller.busy,
    ) { Text(stringResource(R.string.action_back)) }
}

/**
 * Lists derivation-path candidates; candidates with a card are shown first, and the rest are
 * hidden behind a toggle.
 */
@Composable
internal fun HardwarePathsScreen(controller: UnlockController, screen: UnlockController.Screen.HardwarePaths) {
    // found is true exactly when splitCandidates returns a non-empty withoutCard list or a list of
    // carded entries, so the title and body describe whether any card was resolved.
    val found = screen.candidates.any { it.identityAddress != null }
    Text(
        text = stringResource(
            if (found) R.string.hardware_paths_found_title
            else R.string.hardware_paths_none_title,
        ),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        text = stringResource(
            if (found) R.string.hardware_paths_found_body
            else R.string.hardware_paths_none_body,
        ),
        style = MaterialTheme.typography.bodyMedium,
    )
    // Example: three candidates with one card give withCard of size 1 and withoutCard of size 2;
    // with no cards, all three land in withCard and withoutCard is empty.
    val (withCard, withoutCard) = splitCandidates(screen.candidates)
    // rememberSaveable keeps the toggle across recreation of the screen, such as a rotation; it is
    // local UI state that the controller does not hold.
    var showAll by rememberSaveable { mutableStateOf(false) }
    // With the toggle on, carded entries keep their place ahead of the others.
    val shown = if (showAll) withCard + withoutCard else withCard
    shown.forEach { candidate ->
        HorizontalDivider()
        CandidateLines(candidate)
        Button(
            onClick = { controller.chooseHardwareCandidate(candidate) },
            enabled = !controller.busy,
        ) { Text(stringResource(R.string.hardware_paths_restore)) }
    }
    // The toggle appears only when some entries are hidden, which never happens when no candidate
    // has a card.
    if (withoutCard.isNotEmpty()) {
        // The toggle only changes local visibility, so it is not disabled while busy.
        TextButton(
            onClick = { showAll = !showAll },
        ) {
            Text(
                stringResource(
                    if (showAll) R.string.hardware_hide_others else R.string.hardware_show_others,
                ),
            )
        }
    }
    HorizontalDivider()
    TextButton(
        onClick = { controller.back() },
        enabled = !controller.busy,
    ) { Text(stringResource(R.string.action_back)) }
}

/** Splits candidates into those with a card and those without; when none has a card, all of them come first. */
fun splitCandidates(candidates: List<HardwareDoor.Candidate>): Pair<List<HardwareDoor.Candidate>, List<HardwareDoor.Candidate>> {
    // Order inside each list follows the input order.
    val withCard = ArrayList<HardwareDoor.Candidate>()
    val withoutCard = ArrayList<HardwareDoor.Candidate>()
    // Each candidate goes to exactly one list, chosen by whether identityAddress is null.
    candidates.forEach { (if (it.identityAddress != null) withCard else withoutCard).add(it) }
    // Returning the uncarded list first means callers that show only the first list still show
    // every candidate when none has a card.
    return if (withCard.isEmpty()) withoutCard to emptyList() else withCard to withoutCard
}

/**
 * Asks the user to compare the candidate's address with what the device shows.
 */
@Composable
internal fun HardwareConfirmScreen(controller: UnlockController, screen: UnlockController.Screen.HardwareConfirm) {
    Text(
        text = stringResource(R.string.hardware_confirm_title),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        text = stringResource(R.string.hardware_confirm_body),
        style = MaterialTheme.typography.bodyMedium,
    )
    CandidateLines(screen.candidate)
    Button(
        onClick = { controller.confirmHardwareAddress() },
        enabled = !controller.busy,
    ) { Text(stringResource(R.string.hardware_confirm_matches)) }
    // A mismatch returns to the path list through backToHardwarePaths instead of the generic
    // back().
    TextButton(
        onClick = { controller.backToHardwarePaths() },
        enabled = !controller.busy,
    ) { Text(stringResource(R.string.hardware_confirm_mismatch)) }
}

/** One candidate: the labelled path, its address, and its card when one is resolved. */
@Composable
private fun CandidateLines(candidate: HardwareDoor.Candidate) {
    // The when is used as a value, so it must cover every Form constant; adding one fails
    // compilation until a label is mapped here.
    Text(
        text = stringResource(
            when (candidate.path.form) {
                LedgerPath.Form.RALTEVIO -> R.string.hardware_path_raltevio
                LedgerPath.Form.LEDGER_LIVE -> R.string.hardware_path_ledger_live
            },
            candidate.path.toString(),
        ),
        style = MaterialTheme.typography.bodySmall,
    )
    // Addresses use a monospace font so that the characters line up for comparison against the
    // device.
    Text(
        text = candidate.address,
        style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
    )
    // The local copy lets the compiler treat identity as non-null in the else branch.
    val identity = candidate.identityAddress
    if (identity == null) {
        Text(
            text = stringResource(R.string.hardware_no_card),
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        Text(
            text = stringResource(R.string.hardware_card),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = identity,
            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
        )
        // The extra note appears only for a carded candidate whose isPrimaryAuthority is false.
        if (!candidate.isPrimaryAuthority) {
            Text(
                text = stringResource(R.string.import_found_extra),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Maps each LedgerPrompt value to its instruction text; the when must stay exhaustive over the
 * prompt values.
 */
@Composable
internal fun LedgerPromptText(prompt: LedgerPrompt) {
    Text(
        text = stringResource(
            when (prompt) {
                LedgerPrompt.UNLOCK -> R.string.ledger_prompt_unlock
                LedgerPrompt.CONFIRM_OPEN_APP -> R.string.ledger_prompt_open_app
            },
        ),
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * The text comes from problem.textResource() resolved through named, and it is always drawn in the
 * error color.
 */
@Composable
internal fun LedgerProblemText(problem: LedgerProblem) {
    Text(
        text = named(problem.textResource()),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
}
