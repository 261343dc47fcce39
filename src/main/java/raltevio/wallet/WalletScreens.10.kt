package raltevio.wallet

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.push.PushController

/**
 * Visual palette for the wallet: the brand colours of its dark scheme. Elevated card surfaces are
 * expressed with transparency over the dark field.
 */
val BrandField: Color = Color(0xFF0D1016)
val BrandElevatedCard = Color.White.copy(alpha = 0.08f)
private val BrandPrimary: Color = Color(0xFFA6E22E)
private val BrandOnPrimary: Color = Color(0xFF0D1016)
private val BrandSecondary: Color = Color(0xFF5BE3ED)
private val BrandOnSecondary: Color = Color(0xFF0D1016)
private val BrandError: Color = Color(0xFFFF716A)
private val BrandOnError: Color = Color(0xFF0D1016)
private val BrandOnSurface: Color = Color(0xFFEBEDF2)

/**
 * Surface matches the background, so plain surfaces blend into the field; only surfaceVariant
 * cards stand out, as 8% white over it.
 */
val BrandColorScheme =
    darkColorScheme(
        primary = BrandPrimary,
        onPrimary = BrandOnPrimary,
        secondary = BrandSecondary,
        onSecondary = BrandOnSecondary,
        background = BrandField,
        onBackground = BrandOnSurface,
        surface = BrandField,
        onSurface = BrandOnSurface,
        surfaceVariant = BrandElevatedCard,
        onSurfaceVariant = BrandOnSurface,
        error = BrandError,
        onError = BrandOnError,
    )

/** The bundled brand typeface, one family shared by all text styles. */
private val BrandUi = FontFamily(Font(R.font.outfit))

/** Type scale, drawn from the single brand family. */
val WalletTypography =
    Typography(
        // Display: the tappable amount field and the live balance.
        displayLarge = TextStyle(fontFamily = BrandUi, fontWeight = FontWeight.Medium, fontSize = 56.sp, lineHeight = 60.sp),
        // Headline and title.
        headlineMedium = TextStyle(fontFamily = BrandUi, fontWeight = FontWeight.SemiBold, fontSize = 28.sp, lineHeight = 34.sp),
        titleMedium = TextStyle(fontFamily = BrandUi, fontWeight = FontWeight.Medium, fontSize = 18.sp),
        // Body.
        bodyLarge = TextStyle(fontFamily = BrandUi, fontSize = 16.sp, lineHeight = 22.sp),
        labelLarge = TextStyle(fontFamily = BrandUi, fontWeight = FontWeight.Medium, fontSize = 14.sp),
    )

/** The brand mark. */
@Composable
fun BrandMark() {
    Image(
        painter = painterResource(R.drawable.brand_mark),
        contentDescription = appName(),
        modifier = Modifier.size(48.dp),
    )
}

/** The privacy toggle; its label says what tapping it does. */
@Composable
fun RowScope.PrivacyLockSetting(
    enabled: Boolean,
    onToggle: () -> Unit,
) {
    TextButton(
        onClick = onToggle,
        modifier = Modifier.weight(1f),
        contentPadding = schemePadding,
        content = { Text(stringResource(if (enabled) R.string.privacy_setting_off_button else R.string.privacy_setting_on_button)) },
    )
}

@Composable
fun AlertsSection(
    notifications: NotificationPermission,
    push: PushController,
    key: SigningKey?,
    address: String,
    identity: String,
    hardware: Boolean,
) {
    Text(stringResource(R.string.push_title), style = MaterialTheme.typography.titleMedium)
    Text(
        stringResource(R.string.rotation_notifications_body, appName()),
        style = MaterialTheme.typography.bodyMedium,
    )
    // The permission prompt sits above the push controls and does not hide them, so push can be
    // set up before alerts are allowed.
    if (!notifications.granted()) {
        TextButton(
            onClick = { notifications.request() },
            content = { Text(stringResource(R.string.turn_on_alerts, appName())) },
        )
    }
    // Hardware-backed keys skip PushSection entirely, so its publishing effect never runs for
    // them.
    if (hardware) {
        Text(
            stringResource(R.string.ledger_push_unavailable),
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        PushSection(push, key, address, identity)
    }
}

/**
 * Push delivery settings for this device: shows the controller's state and a button that turns push
 * on or off.
 */
@Composable
private fun PushSection(
    push: PushController,
    key: SigningKey?,
    address: String,
    identity: String,
) {
    val activity = LocalActivity.current
    // Publishes this device's registration once a signing key is available; re-runs whenever the
    // address, identity or key changes.
    LaunchedEffect(address, identity, key) {
        // With no key, nothing is published; the effect runs again once a key arrives, because the
        // key is one of its keys.
        if (key != null) {
            push.publishIfNeeded(key, address, identity)
        }
    }
    // Read once into a local so the status text, the subscribed test and the button label all use
    // one snapshot; the smart casts to read distributor and reason also need a stable local value.
    val state = push.state
    Text(stringResource(R.string.push_body), style = MaterialTheme.typography.bodySmall)
    when (state) {
        PushController.State.NoDistributor ->
            Text(stringResource(R.string.push_none), style = MaterialTheme.typography.bodyMedium)
        PushController.State.ServerOff ->
            Text(stringResource(R.string.push_server_off, brandName()), style = MaterialTheme.typography.bodyMedium)
        is PushController.State.Waiting ->
            Text(stringResource(R.string.push_waiting, state.distributor), style = MaterialTheme.typography.bodyMedium)
        is PushController.State.On ->
            Text(stringResource(R.string.push_on, state.distributor), style = MaterialTheme.typography.bodyMedium)
        is PushController.State.Unpublished -> {
            Text(stringResource(R.string.push_unpublished, state.distributor, brandName()), style = MaterialTheme.typography.bodyMedium)
            // Unpublished may have no reason, while Failed always carries one.
            state.reason?.let { reason ->
                Text(stringResource(R.string.push_reason, reason), style = MaterialTheme.typography.bodySmall)
            }
        }
        is PushController.State.Failed -> {
            Text(stringResource(R.string.push_failed, appName()), style = MaterialTheme.typography.bodyMedium)
            Text(stringResource(R.string.push_reason, state.reason), style = MaterialTheme.typography.bodySmall)
        }
        // Idle and Available show no status line, only the enable button.
        PushController.State.Idle, PushController.State.Available -> Unit
    }
    // Unpublished and Failed are not excluded here, so they count as subscribed and the button
    // offers to disable, the same as On and Waiting.
    val subscribed =
        state !is PushController.State.Idle &&
            state !is PushController.State.Available &&
            state !is PushController.State.NoDistributor &&
            // `On` and `Waiting` carry the active distributor, so the button offers to disable.
            // ServerOff carries none, so it counts as not subscribed.
            state !is PushController.State.ServerOff
    TextButton(
        onClick = {
            if (subscribed) {
                push.disable(key, address, identity)
            } else if (activity != null) {
                push.enable(activity)
            }
        },
        enabled = !push.busy && state !is PushController.State.NoDistributor,
        content = { Text(stringResource(if (subscribed) R.string.push_disable else R.string.push_enable)) },
    )
}
