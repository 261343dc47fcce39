/*
 * Renders the "you" tab and the settings (gear) screen of the wallet from state held in the
 * identity, recovery, profile, you and acting controllers. YouTab resolves an identity snapshot
 * first and stops early while there is no snapshot, while a recovery is waiting, or while there is
 * no identity address; otherwise it stacks the alert strip, withheld posts, overview, security and
 * activity sections. Sections start their own loads from LaunchedEffect blocks keyed on an
 * address, and most only load when the matching Load is still Idle, so results survive
 * recomposition. Every Load that is not Ready goes through LoadNote, which shows a status and, for
 * some states, a retry button. GearScreen shows the unlocked key, the device settings and account
 * removal, and ends with the account deletion flow driven by YouController.deletion.
 */
package raltevio.wallet

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.delay
import raltevio.wallet.R
import raltevio.wallet.identity.IdentityController
import raltevio.wallet.identity.IdentitySnapshot
import raltevio.wallet.profile.ProfileController
import raltevio.wallet.profile.ProfileSection
import raltevio.wallet.profile.SalesList
import raltevio.wallet.push.PushController
import raltevio.wallet.rotation.CancelController
import raltevio.wallet.scan.CodeScanner
import raltevio.wallet.signer.AccountSigner
import raltevio.wallet.signer.TextSigner
import raltevio.wallet.signer.TransactionSigner
import raltevio.wallet.vault.AccountKind
import raltevio.wallet.verify.DonationSettings
import raltevio.wallet.verify.DonationsSection
import raltevio.wallet.verify.PendingRecovery
import raltevio.wallet.verify.VerifyController
import raltevio.wallet.you.ActingController
import raltevio.wallet.you.DeletionPreview
import raltevio.wallet.you.JurySeat
import raltevio.wallet.you.Load
import raltevio.wallet.you.OwnPost
import raltevio.wallet.you.VerifiedState
import raltevio.wallet.you.YouController
import raltevio.wallet.you.keyNameOf

/**
 * Renders up to two banners from one snapshot. There is a rotation alert whenever a rotation is
 * pending, and a verification renewal strip when the validity period is known, the verification is
 * missing or lapsed-but-unique, and a signer is present.
 */
@Composable
private fun AlertStrip(
    snapshot: IdentitySnapshot,
    challengeUrl: String,
    cancel: CancelController,
    unlock: UnlockController,
    trusted: Boolean,
    verify: VerifyController,
) {
    // The signer is read once here, so both banners see the same value during one composition.
    val signer = unlock.signer
    // Runs only when a rotation is pending; with no pending rotation the rotation alert is left
    // out of the tree.
    snapshot.pendingRotation?.let { rotation ->
        val pendingSigner = signer as TransactionSigner?
        val onCheckCancellation =
            remember(verify, cancel) {
                { identityId: String ->
                    verify.offerCancelCheck(identityId) { cancel.checked(identityId, it) }
                }
            }
        // RotationAlert receives the remembered callback. That callback asks VerifyController to
        // offer a cancellation check and reports the result to cancel.checked under the same
        // identity id. Because it is keyed on verify and cancel, the lambda keeps its identity
        // across recompositions.
        RotationAlert(
            rotation,
            snapshot,
            cancel,
            pendingSigner,
            trusted,
            onCheckCancellation,
        )
    }

    // Drop leftover cancellation state once no rotation is pending.
    val pending = snapshot.pendingRotation
    // The effect restarts only when the pending rotation value changes. If cancel is busy at that
    // moment, clearing is skipped, and it is not retried until pending changes again.
    LaunchedEffect(pending) { if (pending == null && !cancel.busy) cancel.clear() }

    val verification = snapshot.verification
    // && binds tighter than ||, so this reads verification == null || (!valid && uniqueHuman). For
    // example, valid=false with uniqueHuman=true shows the strip, while uniqueHuman=false never
    // does. A null validity period or a null signer always hides it.
    if (
        snapshot.verificationValiditySeconds != null &&
            (verification == null || !verification.valid && verification.uniqueHuman) && signer != null
    ) {
        val pendingSigner = signer
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        ) {
            Column(
                Modifier.padding(16.dp),
                Arrangement.spacedBy(8.dp),
                Alignment.Start,
            ) {
                // The headline is the same status text that the overview shows under its
                // verification label.
                Text(verifiedLine(snapshot), style = MaterialTheme.typography.titleSmall)
                // Keyed on verify, signer and challengeUrl, so the click handler captures the
                // current values and is rebuilt only when one of them changes.
                val onOpenRenewal =
                    remember(verify, pendingSigner, challengeUrl) {
                        {
                            verify.offerRenewal(pendingSigner, challengeUrl)
                        }
                    }
                OutlinedButton(onClick = onOpenRenewal) { Text(YouScreensStrings.rotationAlertAction) }
            }
        }
    }
}

private const val POST_PREVIEW = 80

/**
 * Entry composable for the tab. It kicks off the identity refresh and the you-controller load,
 * draws the header and status line, and then passes through the gates in order: snapshot, recovery
 * state, identity address. Only after all three does it compose the sections. Each early return
 * also drops every effect and section below it from the composition.
 */
@Composable
fun YouTab(
    shell: AppShell,
    controller: UnlockController,
    screen: UnlockController.Screen.Unlocked,
    identity: IdentityController,
    cancel: CancelController,
    verify: VerifyController,
    pendingRecovery: PendingRecovery,
    donations: DonationSettings,
    profile: ProfileController,
    you: YouController,
    acting: ActingController,
) {
    val signer = controller.signer
    val identityState = identity.state
    // Both Ready and Failed carry a snapshot, so a failed refresh can still show the sections.
    // Idle and Loading yield null.
    val snapshot = when (identityState) {
        is IdentityController.State.Ready -> identityState.snapshot
        is IdentityController.State.Failed -> identityState.snapshot
        else -> null
    }

    // Reloads the pending recovery whenever the unlocked account address changes, independent of
    // identity state.
    LaunchedEffect(screen.address) { pendingRecovery.load(screen.address) }
    // Runs once per entry into the tab.
    LaunchedEffect(Unit) {
        // The refresh is launched here, but the next line reads the snapshot captured at first
        // composition. On a first visit that snapshot can still be null, so you.load may receive a
        // null identity address.
        identity.refresh(screen.address)
        if (signer != null) you.load(signer, snapshot?.identityAddress)
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.you_title), style = MaterialTheme.typography.headlineSmall)
        // Only flips the shell's gear flag; the tab itself keeps composing.
        IconButton(onClick = { shell.gear = true }) {
            Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.menu))
        }
    }

    // Status line above the content. Ready draws nothing except a progress bar while a background
    // refresh is running.
    when (val state = identity.state) {
        IdentityController.State.Idle, IdentityController.State.Loading -> Text(
            text = stringResource(R.string.identity_loading),
            style = MaterialTheme.typography.bodyMedium,
        )

        is IdentityController.State.Failed -> Text(
            text = stringResource(R.string.identity_failed, state.reason),
            color = MaterialTheme.colorScheme.error,
        )

        is IdentityController.State.Ready -> {
            if (state.refreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }

    // Everything below needs a snapshot. Returning here keeps the header and status line on
    // screen.
    if (snapshot == null) return

    // Keyed on the identity address, so pendingRecovery is told once per address. It is not told
    // when the address is null.
    LaunchedEffect(snapshot.identityAddress) { snapshot.identityAddress?.let(pendingRecovery::settled) }

    // A waiting recovery takes over the whole tab below the status line. A finished recovery only
    // adds a note, and composition continues to the sections.
    when (val recovery = pendingRecovery.state) {
        is PendingRecovery.State.Waiting -> {
            RecoveryPanel(pendingRecovery, recovery)
            return
        }

        PendingRecovery.State.Finished -> Text(
            stringResource(R.string.recovery_finished),
            style = MaterialTheme.typography.bodyMedium,
        )

        PendingRecovery.State.None -> {}
    }

    val identityAddress = snapshot.identityAddress
    // No identity yet: show the empty-state text, and with a signer offer enrolment. Without a
    // signer only the text appears.
    if (identityAddress == null) {
        Text(stringResource(R.string.identity_none_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.identity_none_body), style = MaterialTheme.typography.bodyMedium)
        if (signer != null) {
            Button(onClick = { verify.offerEnrolment(signer) }) {
                Text(stringResource(R.string.continue_button))
            }
        }
        return
    }

    // The identity address goes in as AlertStrip's challengeUrl, and screen.hardware as its
    // trusted flag.
    AlertStrip(snapshot, identityAddress, cancel, controller, screen.hardware, verify)
    if (signer != null) WithheldPosts(signer, you)
    // The identity address is passed as Overview's card argument and is also used by the profile
    // retry.
    Overview(shell, snapshot, identityAddress, signer, you, profile, acting)
    HorizontalDivider()
    // The account kind is computed once per screen value rather than on every recomposition.
    val kind = remember(screen) { controller.kindOf(screen) }
    // screen.address is the thisKey that Security compares each card key against to mark the key
    // used here.
    Security(snapshot, identityAddress, screen.address, kind, signer, you, donations)
    HorizontalDivider()
    // Activity needs a signer for its loads, so it is left out entirely without one.
    if (signer != null) Activity(shell, signer, you, profile)
}

// Shows the list of withheld posts with their publish and retry states.

@Composable
private fun WithheldPosts(signer: AccountSigner, controller: YouController) {
    // Starts the load once per signer address, and only from Idle. A Ready, Failed or in-flight
    // result is therefore not refetched on recomposition.
    LaunchedEffect(signer.address) {
        if (controller.withheld == Load.Idle) {
            controller.loadWithheld(signer)
        }
    }
    // Any state other than Ready counts as no posts.
    val posts = (controller.withheld as? Load.Ready)?.value.orEmpty()
    // The panel hides only when there are no posts and no published notice. After the last post is
    // published, posts is empty but withheldPublished keeps the panel up, with the title in its
    // zero plural form.
    if (posts.isEmpty() && !controller.withheldPublished) return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // posts.size selects the plural form and is also passed as the format argument.
            Text(
                pluralStringResource(R.plurals.withheld_title, posts.size, posts.size),
                style = MaterialTheme.typography.titleSmall,
            )
            if (posts.isNotEmpty()) {
                Text(stringResource(R.string.withheld_body), style = MaterialTheme.typography.bodySmall)
            }
            if (controller.withheldPublished) {
                Text(
                    stringResource(R.string.withheld_published),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Each post is previewed by its first 80 characters, capped at two lines.
            posts.forEach { post ->
                Text(
                    post.body.take(80),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                )
                // Per-post retry state keyed by post id. A missing entry falls through to the
                // plain publish button.
                val row = controller.withheldRows[post.id]
                if (row == YouController.Retry.Waiting) {
                    Text(
                        stringResource(R.string.withheld_waiting),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The effect lives inside the Waiting branch and is keyed on the post id. When
                    // the row leaves Waiting, composition drops the branch and cancels the
                    // coroutine during its delay.
                    LaunchedEffect(post.id) {
                        retryAfterDelay(controller, post)
                    }
                } else {
                    // The button stays visible while publishing but is disabled. A Failed row
                    // shows it again as a retry, with the reason underneath.
                    OutlinedButton(
                        onClick = { controller.publishWithheld(signer, post.id) },
                        enabled = row != YouController.Retry.Publishing,
                    ) {
                        Text(
                            stringResource(
                                if (row == YouController.Retry.Publishing) {
                                    R.string.withheld_publishing
                                } else {
                                    R.string.withheld_publish
                                },
                            ),
                        )
                    }
                    if (row is YouController.Retry.Failed) {
                        Text(
                            if (row.reason == YouController.NEEDS_PASS) {
                                stringResource(R.string.load_needs_pass)
                            } else {
                                stringResource(R.string.withheld_failed, row.reason)
                            },
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Top section of the tab. It shows the profile handle and bio, reputation and verification side by
 * side, the profile section, "my place" links, group links and an edit-profile link. The card
 * argument is only used by the profile retry.
 */
@Composable
private fun Overview(
    shell: AppShell,
    snapshot: IdentitySnapshot,
    card: String?,
    signer: AccountSigner?,
    controller: YouController,
    profileController: ProfileController,
    actingController: ActingController,
) {
    Text(
        stringResource(R.string.you_overview),
        style = MaterialTheme.typography.titleLarge,
    )

    // Kept for the place links further down; it is null unless the profile is Ready.
    val profile = (controller.profile as? Load.Ready)?.value
    when (val p = controller.profile) {
        is Load.Ready -> {
            Text(
                p.value.username?.let { stringResource(R.string.you_handle, it) }
                    ?: stringResource(R.string.you_no_handle),
                style = MaterialTheme.typography.titleMedium,
            )
            if (p.value.bio.isNotBlank()) {
                Text(p.value.bio, style = MaterialTheme.typography.bodyMedium)
            }
        }
        else -> LoadNote(
            load = p,
            onRetry = remember(signer, controller, card) {
                { signer?.let { controller.load(it, card, true) } }
            },
        )
    }

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.identity_reputation_label),
                style = MaterialTheme.typography.bodySmall,
            )
            // The score is widened to Long for count(). A null reputation shows the "none" text
            // instead of a zero.
            Text(
                snapshot.reputation?.let { count(it.score.toLong()) }
                    ?: stringResource(R.string.identity_reputation_none),
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.identity_verification_label),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(verifiedLine(snapshot), style = MaterialTheme.typography.bodyLarge)
        }
    }

    // card = false is passed to ProfileSection; the signer is handed on as a TextSigner.
    ProfileSection(profileController, signer as TextSigner?, card = false)

    val username = profile?.username

    // "My place": links to the visitor's shop and studio, or to setting them up.
    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        // The shop link depends on ProfileController rather than YouController. Until that
        // controller is Ready, no shop link is shown at all.
        val shopSales = (profileController.state as? ProfileController.State.Ready)?.sales
        // A known seller links to its shop. When shopSeller is null, the inner let yields null and
        // the elvis runs the setup link instead. PlaceLink returns Unit, so the run branch never
        // fires when a seller exists.
        shopSales?.let { sales ->
            sales.shopSeller?.let { npub ->
                val onShop = remember(shell, npub) { { shell.openPath("/shop/$npub") } }
                PlaceLink(stringResource(R.string.you_place_shop), onShop)
            } ?: run {
                val onShopSetup = remember(shell) { { shell.openPath("/shop/listings/new") } }
                PlaceLink(stringResource(R.string.you_place_shop_set_up), onShopSetup)
            }
        }
        // A studio link needs a username. hasStudio chooses between the live studio path and the
        // offer path, and a null profile counts as no studio.
        username?.let { user ->
            val live = profile?.hasStudio == true
            val studioLabel = stringResource(
                if (live) R.string.you_place_studio else R.string.you_place_studio_set_up,
            )
            // profile is part of the key, so the remembered path follows changes to hasStudio even
            // when the username stays the same.
            val onStudio =
                remember(shell, profile, user) {
                    { shell.openPath(if (live) "/studio/$user" else "/studio/offer") }
                }
            PlaceLink(studioLabel, onStudio)
        }
    }

    // Groups the visitor belongs to, each linking to its group page.
    Text(
        stringResource(R.string.you_places_groups),
        style = MaterialTheme.typography.titleSmall,
    )
    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        // Idle and Loading show nothing here. NeedsPass and Failed get a note with no retry
        // button.
        when (val groups = actingController.groups) {
            is Load.Ready -> if (groups.value.isEmpty()) {
                Text(
                    stringResource(R.string.you_groups_none),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                groups.value.forEach { group ->
                    // A nameless group still gets a link, with a placeholder label
                    val label = group.name ?: stringResource(R.string.acting_unnamed_group)
                    // Remembered per group, so each link keeps its click handler across
                    // recompositions.
                    val onGroup =
                        remember(shell, group) { { shell.openPath("/group/${group.address}") } }
                    PlaceLink(label, onGroup)
                }
            }
            Load.NeedsPass -> Text(
                stringResource(R.string.acting_groups_need_pass),
                style = MaterialTheme.typography.bodySmall,
            )
            is Load.Failed -> Text(
                stringResource(R.string.acting_groups_failed),
                style = MaterialTheme.typography.bodySmall,
            )
            else -> Unit
        }
    }

    TextButton(
        onClick = remember(shell) { { shell.openPath("/profile/edit") } },
        content = { Text(stringResource(R.string.you_edit_profile)) },
    )
}

/** A text button showing [label]. */
@Composable
private fun PlaceLink(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(label) }
}

/** The display name of [key]; when it is [thisKey], the name is marked as the key used here. */
@Composable
private fun keyLabel(
    key: String,
    thisKey: String,
    door: AccountKind,
    kinds: Map<String, String>,
): String {
    // keyNameOf gives a string resource id. The key used here is wrapped in the "used here"
    // string, with the base name as its argument.
    val base = stringResource(keyNameOf(key, thisKey, door, kinds))
    return if (key == thisKey) stringResource(R.string.security_key_used_here, base) else base
}

// The security section of the you screen: the card's keys, the expandable card details,
// and the apps connected to the account.
@Composable
private fun Security(
    snapshot: IdentitySnapshot,
    cardAddress: String,
    thisKey: String,
    kind: AccountKind,
    signer: AccountSigner?,
    controller: YouController,
    settings: DonationSettings,
) {
    // Lists the card's keys by name, offers a toggle to reveal raw addresses, and, with a signer,
    // the connected apps and donation controls.
    Text(stringResource(R.string.you_security), style = MaterialTheme.typography.titleLarge)
    Text(stringResource(R.string.security_keys), style = MaterialTheme.typography.titleMedium)
    // The card's keys: the authority first, then any extras.
    val rotationKeys = snapshot.card?.let { card -> listOf(card.authority) + card.extraAuthorities }.orEmpty()
    // Key names are resolved only when some key is not this account's own and a signer is present.
    LaunchedEffect(thisKey, rotationKeys.size) {
        // Keyed on thisKey and the key count only, so a change of keys that keeps the same count
        // does not restart it. For example, a card whose only key is thisKey never triggers a
        // load.
        if (rotationKeys.any { it != thisKey }) signer?.let { controller.loadKeyNames(it) }
    }
    // Names come from controller.kinds. Until loadKeyNames fills it, keyNameOf works with whatever
    // map is present.
    rotationKeys.forEach { key ->
        Text(
            keyLabel(key, thisKey, kind, controller.kinds),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // Local toggle state; it resets to hidden whenever the section leaves composition.
    var showDetails by remember { mutableStateOf(false) }
    // Back closes the details first.
    BackHandler(enabled = showDetails) { showDetails = false }
    TextButton(onClick = { showDetails = !showDetails }) {
        Text(stringResource(if (showDetails) R.string.money_details_hide else R.string.money_details))
    }
    if (showDetails) {
        Text(stringResource(R.string.identity_card_label), style = MaterialTheme.typography.labelSmall)
        Text(
            cardAddress,
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        )
        // The details repeat each key's label, this time with its full address in monospace.
        rotationKeys.forEach { key ->
            Text(
                keyLabel(key, thisKey, kind, controller.kinds),
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                key,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            )
        }
    }
    // The apps section needs a signer.
    val signer = signer ?: return
    Text(stringResource(R.string.security_apps), style = MaterialTheme.typography.titleMedium)
    // Like the withheld posts, apps load once per signer address and only from Idle.
    LaunchedEffect(signer.address) {
        if (controller.apps == Load.Idle) controller.loadApps(signer)
    }
    when (val apps = controller.apps) {
        is Load.Ready -> {
            // An empty Ready list shows the "none" note; the loop that follows then draws nothing.
            if (apps.value.isEmpty()) {
                Text(
                    stringResource(R.string.security_apps_none),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            apps.value.forEach { app ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            app.appName ?: stringResource(R.string.security_app_unnamed),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        if (app.cardShown) {
                            Text(
                                stringResource(R.string.security_app_card_shown),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // Revocation is addressed by the app's integration value, not by its displayed
                    // name.
                    TextButton(onClick = { controller.revokeApp(signer, app.integration) }) {
                        Text(stringResource(R.string.security_app_revoke))
                    }
                }
            }
        }
        else -> LoadNote(apps) { controller.loadApps(signer, true) }
    }
    // Offered only on hardware signers while donations are still hidden.
    if (signer.hardware && settings.state == DonationSettings.State.Hidden) {
        // Tapping calls settings.load with the signer; the section below then reflects whatever
        // state that produces.
        TextButton(onClick = { settings.load(signer) }) {
            Text(stringResource(R.string.donations_enable))
        }
    }
    // Rendered whenever a signer exists, whatever the donation state; it decides for itself what
    // to show.
    DonationsSection(settings, signer)
}

/**
 * Renders account deletion according to YouController.deletion. Idle offers a start button,
 * Reading shows progress, Failed shows the reason with a cancel button, Deleted offers to remove
 * the account from the device, and Confirm runs the confirmation form.
 */
@Composable
private fun DeleteAccount(controller: UnlockController, signer: AccountSigner, you: YouController) {
    Text(stringResource(R.string.delete_title), style = MaterialTheme.typography.titleMedium)
    Text(
        stringResource(R.string.delete_body, brandName()),
        style = MaterialTheme.typography.bodySmall,
    )
    val deletion = you.deletion
    // Back cancels the deletion only while a Cancel action is available on screen.
    BackHandler(
        enabled = deletion is YouController.Deletion.Failed ||
            (deletion is YouController.Deletion.Confirm && !deletion.working),
    ) { you.cancelDeletion() }
    // Deletion is a closed set of states; each branch draws only the controls that state allows.
    when (deletion) {
        YouController.Deletion.Idle ->
            OutlinedButton(onClick = { you.startDeletion(signer) }) {
                Text(stringResource(R.string.delete_start))
            }

        YouController.Deletion.Reading -> LinearProgressIndicator(Modifier.fillMaxWidth())

        is YouController.Deletion.Failed -> {
            Text(
                stringResource(R.string.delete_failed, deletion.reason),
                color = MaterialTheme.colorScheme.error,
            )
            TextButton(onClick = { you.cancelDeletion() }) { Text(stringResource(R.string.cancel)) }
        }

        YouController.Deletion.Deleted -> {
            Text(
                stringResource(R.string.delete_done, brandName()),
                style = MaterialTheme.typography.bodyMedium,
            )
            // After deletion, continuing asks to remove only this account from the device
            // (replacing = false).
            Button(onClick = { controller.askRemoveAccount(replacing = false) }) {
                Text(stringResource(R.string.continue_button))
            }
        }

        is YouController.Deletion.Confirm -> {
            val preview: DeletionPreview = deletion.preview
            // Typed confirmation words and the forfeit acknowledgement, kept across recompositions.
            var confirmText by remember { mutableStateOf("") }
            // Both values are remembered inside the Confirm branch. Leaving Confirm and entering
            // it again starts with empty text and an unticked box.
            var forfeit by remember { mutableStateOf(false) }
            if (preview.blockers.isNotEmpty()) {
                Text(
                    stringResource(R.string.delete_blocked),
                    color = MaterialTheme.colorScheme.error,
                )
                // Each blocker is a kind name with a count, shown with underscores turned into
                // spaces. For example, open_case with 2 reads "open case" alongside 2.
                for ((kind, count) in preview.blockers) {
                    Text(stringResource(R.string.delete_blocker, kind.replace('_', ' '), count))
                }
            }
            val bonn = preview.purseBonn
            // An unknown purse balance is treated as possibly holding funds.
            val mayHoldFunds = (bonn ?: 1uL) > 0uL
            if (mayHoldFunds) {
                Text(
                    bonn?.let { stringResource(R.string.delete_funds, tokenAmount(it)) }
                        ?: stringResource(R.string.delete_funds_unknown),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = forfeit,
                        onCheckedChange = { forfeit = it },
                    )
                    Text(stringResource(R.string.delete_forfeit, tokenName()))
                }
            }
            // The phrase the user must type comes from the preview, not from this screen.
            Text(stringResource(R.string.delete_type, preview.confirmText))
            OutlinedTextField(
                value = confirmText,
                onValueChange = { confirmText = it },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                ),
                singleLine = true,
            )
            deletion.problem?.let { problem ->
                Text(
                    stringResource(R.string.delete_failed, problem),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            if (deletion.working) LinearProgressIndicator(Modifier.fillMaxWidth())
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Enabled only when idle, unblocked, with typed text exactly equal to
                // preview.confirmText (same case, no trimming), and with forfeit ticked if funds
                // may be held. For example, a trailing space keeps the button disabled.
                Button(
                    onClick = {
                        you.confirmDeletion(signer, confirmText, forfeit)
                    },
                    enabled = !deletion.working && preview.blockers.isEmpty() &&
                        confirmText == preview.confirmText &&
                        (!mayHoldFunds || forfeit),
                ) { Text(stringResource(R.string.delete_confirm)) }
                // Cancel is disabled while the deletion request is running, matching the back
                // handler above.
                TextButton(
                    onClick = { you.cancelDeletion() },
                    enabled = !deletion.working,
                ) { Text(stringResource(R.string.cancel)) }
            }
        }
    }
}

/** Activity: grouped sections for questions, posts, sales and jury seats. */
@Composable
private fun Activity(
    shell: AppShell,
    signer: AccountSigner,
    you: YouController,
    profile: ProfileController,
) {
    // The username, if the profile is loaded, is passed to every activity load.
    Text(stringResource(R.string.you_activity), style = MaterialTheme.typography.titleLarge)
    val me = (you.profile as? Load.Ready)?.value?.username
    when (val a = you.activity) {
        // Activity is not loaded automatically. It stays Idle until the user asks, and every retry
        // below reloads the whole activity.
        Load.Idle -> TextButton(onClick = { you.loadActivity(signer, me, interactive = true) }) { Text(stringResource(R.string.activity_show)) }
        is Load.Ready -> {
            val act = a.value
            // The dashboard, posts and seats each carry their own Load, so one failing part shows
            // its note while the others still render.
            ActivityList(
                stringResource(R.string.activity_questions), act.dashboard,
                onRetry = { you.loadActivity(signer, me, interactive = true) },
            ) { d ->
                if (d.questions.isEmpty() && d.answers.isEmpty()) {
                    Text(stringResource(R.string.activity_none), style = MaterialTheme.typography.bodySmall)
                }
                // Blank question titles fall back to the untitled label; answers link to the
                // question they belong to.
                for (q in d.questions) PlaceLink(q.title.ifBlank { stringResource(R.string.profile_untitled) }, onClick = { shell.openPath("/question/${q.id}") })
                for (ans in d.answers) PlaceLink(stringResource(R.string.activity_answer, ans.questionTitle.ifBlank { stringResource(R.string.profile_untitled) }), onClick = { shell.openPath("/question/${ans.questionId}") })
            }
            ActivityList(
                stringResource(R.string.activity_posts), act.posts,
                onRetry = { you.loadActivity(signer, me, interactive = true) },
            ) { posts -> OwnPostLinks(shell, posts) }
            // Sales: each listing opens its shop page.
            Text(stringResource(R.string.profile_sales_label), style = MaterialTheme.typography.titleMedium)
            // Sales come from ProfileController, not from the activity result loaded here.
            SalesList(profile) { address -> shell.openPath("/shop/listing/$address") }
            ActivityList(
                stringResource(R.string.activity_jury), act.seats,
                onRetry = { you.loadActivity(signer, me, interactive = true) },
            ) { seats -> JurySeatLinks(shell, seats) }
        }
        else -> LoadNote(a, { you.loadActivity(signer, me, interactive = true) })
    }
}

@Composable
private fun OwnPostLinks(shell: AppShell, posts: List<OwnPost>) {
    // The empty note and the loop are independent; an empty list simply draws no links.
    if (posts.isEmpty()) {
        Text(stringResource(R.string.activity_none), style = MaterialTheme.typography.bodySmall)
    }
    for (post in posts) {
        // The same 80-character preview as withheld posts, with a blank body falling back to the
        // untitled label.
        val title = post.body.take(80).ifBlank { stringResource(R.string.profile_untitled) }
        PlaceLink(
            title,
            remember(shell, post) {
                {
                    // A non-zero planet is passed along as a query parameter.
                    if (post.planet != null && post.planet != 0) {
                        // For example, planet 3 opens /post/<id>?planet=3; null or 0 opens
                        // /post/<id> with no query.
                        shell.openPath("/post/${post.id}?planet=${post.planet}")
                    } else {
                        shell.openPath("/post/${post.id}")
                    }
                }
            },
        )
    }
}

@Composable
private fun JurySeatLinks(shell: AppShell, seats: List<JurySeat>) {
    // Same empty-note pattern as OwnPostLinks.
    if (seats.isEmpty()) {
        Text(stringResource(R.string.activity_none), style = MaterialTheme.typography.bodySmall)
    }
    for (seat in seats) {
        // Only a bucket exactly equal to "submitted" uses the submitted label; any other value,
        // including an unknown one, uses the staked label. The source type is the format argument.
        val label = stringResource(
            if (seat.bucket == "submitted") R.string.activity_seat_submitted else R.string.activity_seat_staked,
            seat.sourceType,
        )
        PlaceLink(
            label,
            remember(shell, seat) {
                { shell.openPath("/jury/tasks/${seat.taskId}") }
            },
        )
    }
}

/**
 * Draws a titled block that renders content with the loaded value once Ready, and otherwise shows
 * LoadNote with the given retry.
 */
@Composable
private fun <T> ActivityList(
    title: String,
    load: Load<T>,
    onRetry: () -> Unit,
    content: @Composable (T) -> Unit,
) {
    Text(title, style = MaterialTheme.typography.titleMedium)
    if (load is Load.Ready) {
        content(load.value)
    } else {
        LoadNote(load, onRetry)
    }
}

/**
 * Shared status for any non-Ready Load. Only NeedsDevice and Failed get a button wired to onRetry;
 * Idle, Loading and NeedsPass are text only, and Ready draws nothing.
 */
@Composable
fun LoadNote(load: Load<*>, onRetry: () -> Unit) {
    when (load) {
        Load.Idle, Load.Loading ->
            Text(stringResource(R.string.profile_reading), style = MaterialTheme.typography.bodySmall)

        Load.NeedsPass ->
            Text(stringResource(R.string.load_needs_pass), style = MaterialTheme.typography.bodySmall)

        Load.NeedsDevice -> {
            Text(stringResource(R.string.load_needs_device), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onRetry) { Text(stringResource(R.string.load_check_again)) }
        }

        is Load.Failed -> {
            Text(stringResource(R.string.load_failed, load.reason), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onRetry) { Text(stringResource(R.string.load_retry)) }
        }

        is Load.Ready -> Unit
    }
}

/**
 * Builds the one-line verification status. A missing verification reads unknown when no validity
 * period is known and none otherwise; a non-unique verification reads revoked; every other case
 * reads a time-left or lapsed message carrying the expiry date.
 */
@Composable
fun verifiedLine(snapshot: IdentitySnapshot): String {
    val verification = snapshot.verification
        ?: return if (snapshot.verificationValiditySeconds == null) {
            stringResource(R.string.identity_verification_unknown)
        } else {
            stringResource(R.string.identity_verification_none)
        }
    if (!verification.uniqueHuman) {
        return stringResource(R.string.identity_verification_revoked)
    }
    val locale = LocalLocale.current.platformLocale
    // Expiry is in seconds, so it is scaled by 1000L to the milliseconds Date expects. It is
    // formatted as day and short month in the current locale.
    val expiryDate = SimpleDateFormat("d MMM", locale).format(Date(verification.expiry * 1000L))
    // Time left is measured against the snapshot's fetch time, not the device clock. The plural
    // count also serves as a format argument next to the date.
    return when (val state = VerifiedState.of(verification.expiry, snapshot.fetchedAtSeconds)) {
        is VerifiedState.Days ->
            pluralStringResource(R.plurals.verified_days, state.days, expiryDate, state.days)

        is VerifiedState.Hours ->
            pluralStringResource(R.plurals.verified_hours, state.hours, expiryDate, state.hours)

        VerifiedState.Lapsed -> stringResource(R.string.verified_lapsed, expiryDate)
    }
}

/**
 * Settings screen. It shows the unlocked key, lock or privacy options by key type, network and
 * alert settings, the scanner, device account removal, the deletion flow (with a card and signer),
 * and the version line. Most actions are disabled while the controller is busy.
 */
@Composable
fun GearScreen(shell: AppShell, controller: UnlockController, screen: UnlockController.Screen.Unlocked, push: PushController, notifications: NotificationPermission, network: NetworkToggle, scanner: CodeScanner, card: String?, you: YouController, onBack: () -> Unit) {
	// A header with a headline on the left and a back button on the right.
	Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
		Text(stringResource(R.string.gear_title), style = MaterialTheme.typography.headlineSmall)
		TextButton(onClick = onBack) {
			Text("←")
		}
	}
	Text(stringResource(R.string.unlocked_key_title), style = MaterialTheme.typography.titleMedium)
	// Hardware and software keys get different explanatory text above the same address line.
	Text(stringResource(if (screen.hardware) R.string.ledger_unlocked_key_body else R.string.unlocked_key_body), style = MaterialTheme.typography.bodyMedium)
	Text(screen.address, style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace))

	// A hardware key gets the privacy lock setting; a software key gets a lock button and the biometric setting.
	if (screen.hardware) PrivacyLockSetting(controller, screen.privacyLock) else {
		// Locking is offered only for software keys.
		Button(onClick = { controller.lock() }, enabled = !controller.busy) { Text(stringResource(R.string.lock)) }

		HorizontalDivider()
		BiometricSetting(controller, screen.biometricEnabled)
	}

	HorizontalDivider()
	NetworkSetting(network, controller.busy)
	HorizontalDivider()

	// Alert settings are only shown when a card is present.
	if (card != null) {
		// Passes the controller's signing key along with the account, card and hardware flag.
		AlertsSection(notifications, push, controller.signingKey, screen.address, card, screen.hardware)
		HorizontalDivider()
	}

	// Opens the code scanner.
	TextButton(onClick = { scanner.start() }, enabled = !controller.busy) {
		Text(stringResource(R.string.backup_action))
	}
	HorizontalDivider()
	Text(stringResource(R.string.remove_account_section), style = MaterialTheme.typography.titleMedium)

	// Asks before removing this account only.
	TextButton(onClick = { controller.askRemoveAccount(false) }, enabled = !controller.busy) {
		Text(stringResource(R.string.delete_account))
	}

	// Asks before removing every account on this device.
	TextButton(onClick = { controller.askRemoveAccount(true) }, enabled = !controller.busy) {
		Text(stringResource(R.string.delete_all_accounts))
	}

	// The deletion flow needs both a card and a current signer; without either, only device
	// removal is offered.
	val currentKey = controller.signer
	if (card != null && currentKey != null) {
		HorizontalDivider()
		DeleteAccount(controller, currentKey, you)
	}
	HorizontalDivider()
	// The version line also hosts the hidden debug entry.
	VersionLine(shell)
}

@Composable
private fun VersionLine(shell: AppShell) {
    // The tap count is local and resets when the screen leaves composition. The debug flag it sets
    // lives on the shell, so it outlasts this screen.
    var tapCount by remember { mutableIntStateOf(0) }
    Text(
        text = stringResource(R.string.gear_version, "0.1.27"),
        style = MaterialTheme.typography.bodySmall,
        // Seven taps on the version line unlock the debug tools.
        modifier = Modifier.clickable {
            // Taps past the threshold keep setting the flag to true; nothing turns it off here.
            tapCount++
            if (tapCount >= AppShell.DEBUG_TAPS) shell.debugTools = true
        },
    )
    // With the flag on, the diagnostics entry appears below the version line and opens through the
    // shell's diagnostics flag.
    if (shell.debugTools) {
        TextButton(onClick = { shell.diagnostics = true }) { Text(stringResource(R.string.debug_diagnostics_title)) }
    }
}

/**
 * Waits a minute, then asks for the withheld post to be retried.
 */
private suspend fun retryAfterDelay(you: YouController, post: OwnPost) {
  // Runs inside the Waiting row's LaunchedEffect. If the row stops waiting during the delay, the
  // coroutine is cancelled here and never reaches the retry.
  delay(YouController.RETRY_AFTER_MILLIS)
  // The retry is addressed by post id only; no signer is passed.
  you.retryAgain(post.id)
}
