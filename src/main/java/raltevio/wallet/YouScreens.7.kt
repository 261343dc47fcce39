package raltevio.wallet

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import java.text.SimpleDateFormat
import java.util.Date
import raltevio.wallet.identity.IdentitySnapshot
import raltevio.wallet.you.JurySeat
import raltevio.wallet.you.Load
import raltevio.wallet.you.OwnPost
import raltevio.wallet.you.VerifiedState

@Composable
private fun OwnPostLinks(shell: AppShell, posts: List<OwnPost>) {
    if (posts.isEmpty()) {
        Text(stringResource(R.string.activity_none), style = MaterialTheme.typography.bodySmall)
    }
    for (post in posts) {
        // The 80-character cut comes before the blank check, so a body whose first 80 characters
        // are whitespace shows as untitled.
        val title = post.body.take(80).ifBlank { stringResource(R.string.profile_untitled) }
        PlaceLink(
            title,
            remember(shell, post) {
                {
                    // A non-zero planet is passed along as a query parameter.
                    if (post.planet != null && post.planet != 0) {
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
    if (seats.isEmpty()) {
        Text(stringResource(R.string.activity_none), style = MaterialTheme.typography.bodySmall)
    }
    for (seat in seats) {
        // Any bucket other than "submitted" gets the staked label.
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

@Composable
fun LoadNote(load: Load<*>, onRetry: () -> Unit) {
    when (load) {
        // Idle shows the same reading note as Loading.
        Load.Idle, Load.Loading ->
            Text(stringResource(R.string.profile_reading), style = MaterialTheme.typography.bodySmall)

        // Unlike the device and failure states, this one offers no retry button.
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

@Composable
fun verifiedLine(snapshot: IdentitySnapshot): String {
    val verification = snapshot.verification
        ?: return if (snapshot.verificationValiditySeconds == null) {
            stringResource(R.string.identity_verification_unknown)
        } else {
            stringResource(R.string.identity_verification_none)
        }
    // A verification that is not a unique human reads as revoked before its expiry is looked at.
    if (!verification.uniqueHuman) {
        return stringResource(R.string.identity_verification_revoked)
    }
    val locale = LocalLocale.current.platformLocale
    // The expiry is in seconds and Date takes milliseconds. The 1000L keeps the product in Long,
    // since any expiry above 2,147,483 would overflow Int once multiplied.
    val expiryDate = SimpleDateFormat("d MMM", locale).format(Date(verification.expiry * 1000L))
    // The days or hours left are counted from the snapshot's fetch time, not the current clock.
    return when (val state = VerifiedState.of(verification.expiry, snapshot.fetchedAtSeconds)) {
        is VerifiedState.Days ->
            pluralStringResource(R.plurals.verified_days, state.days, expiryDate, state.days)

        is VerifiedState.Hours ->
            pluralStringResource(R.plurals.verified_hours, state.hours, expiryDate, state.hours)

        VerifiedState.Lapsed -> stringResource(R.string.verified_lapsed, expiryDate)
    }
}
