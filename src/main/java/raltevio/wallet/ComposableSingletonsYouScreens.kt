/*
 * Holds one composable content lambda per label or icon used on the "You" screens, each created
 * once when the file is initialized, and exposes each through an internal getter. Every lambda
 * except the gear icon has a RowScope receiver, which matches the content slot of Material3
 * buttons such as Button and TextButton. Text is looked up with stringResource at composition
 * time, so the current configuration's string is shown whenever the caller recomposes. Callers
 * pass the getter's result straight into a button or icon slot, and no state is shared beyond
 * these fixed instances.
 */
package raltevio.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

// Shared, state-free content lambdas for the icons and buttons on the "You" screens.
private val gearIcon: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_gear), stringResource(R.string.gear_title))
}

/**
 * The RowScope receiver only fixes the lambda's type; the body places a single Text and uses no
 * row modifiers.
 */
private val verifyGetButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.verify_get_button))
}

private val verifyAgainButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.verify_again_button))
}

private val youEdit: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.you_edit))
}

private val securityAppRevoke: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.security_app_revoke))
}

private val securityDonationsLedger: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.security_donations_ledger))
}

private val deleteStart: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.delete_start))
}

private val webDismiss: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.web_dismiss))
}

private val deleteConfirm: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.delete_confirm))
}

private val solpayCancel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.solpay_cancel))
}

private val removeAccountButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.remove_account_button))
}

/**
 * Like its neighbours, this lambda holds no parameters, so one instance serves every screen that
 * shows this button.
 */
private val activityShow: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.activity_show))
}

private val profileHardwareButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.profile_hardware_button))
}

private val profileRetry: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.profile_retry))
}

private val backButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.back_button))
}

private val unlockedLockButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.unlocked_lock_button))
}

private val scanButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.scan_button))
}

/**
 * Uses the same string resource as removeAccountButton but is a separate instance, so renaming
 * that resource changes both labels.
 */
private val removeAccountTextButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.remove_account_button))
}

private val replaceAccountButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.replace_account_button))
}

private val diagOpenButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.diag_open_button))
}

/**
 * Each getter returns the stored instance rather than building a new lambda, so repeated calls
 * give identical, equal objects that Compose can compare across recompositions.
 */
internal fun getGearIcon() = gearIcon

internal fun getVerifyGetButton() = verifyGetButton

internal fun getVerifyAgainButton() = verifyAgainButton

internal fun getYouEdit() = youEdit

internal fun getSecurityAppRevoke() = securityAppRevoke

internal fun getSecurityDonationsLedger() = securityDonationsLedger

internal fun getDeleteStart() = deleteStart

internal fun getWebDismiss() = webDismiss

internal fun getDeleteConfirm() = deleteConfirm

internal fun getSolpayCancel() = solpayCancel

internal fun getRemoveAccountButton() = removeAccountButton

internal fun getActivityShow() = activityShow

internal fun getProfileHardwareButton() = profileHardwareButton

internal fun getProfileRetry() = profileRetry

internal fun getBackButton() = backButton

internal fun getUnlockedLockButton() = unlockedLockButton

internal fun getScanButton() = scanButton

internal fun getRemoveAccountTextButton() = removeAccountTextButton

internal fun getReplaceAccountButton() = replaceAccountButton

/**
 * The getters have no ordering needs; any of them may be called at any time after the file's
 * properties are initialized.
 */
internal fun getDiagOpenButton() = diagOpenButton
