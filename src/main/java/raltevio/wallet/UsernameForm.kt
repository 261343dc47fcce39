package raltevio.wallet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import raltevio.wallet.account.LiveUsername
import raltevio.wallet.account.UsernameLive

// The username card: the live availability check, the field, the error copy,
// and the button.
@Composable
fun UsernameForm(
    title: String,
    body: String,
    problem: UsernameProblem?,
    // The name the problem was about; the problem is hidden once the field
    // no longer holds it.
    rejected: String?,
    working: Boolean,
    button: String,
    onSubmit: (String) -> Unit,
    // Runs the live check when given; a thrown failure is passed on to
    // UsernameLive.answered.
    lookup: ((String) -> Boolean)? = null,
) {
    // Starts from the rejected name so its problem shows at once; rememberSaveable keeps the text
    // across configuration changes.
    var raw by rememberSaveable { mutableStateOf(rejected ?: "") }
    // What the live check currently says.
    var live by remember { mutableStateOf<LiveUsername>(LiveUsername.Quiet) }
    // Each change of the name restarts this and cancels the request in flight.
    if (lookup != null) LaunchedEffect(raw) {
        live = UsernameLive.typed(raw)
        // Any state other than Quiet was settled locally by typed, so no lookup is made.
        if (live != LiveUsername.Quiet) return@LaunchedEffect
        // Typing again restarts the effect keyed on raw, which cancels this delay, so only a name
        // left alone for 400 ms reaches the lookup.
        delay(UsernameLive.PAUSE_MILLIS) // waits for a pause in typing
        // When paused gives null, Checking is shown first and stays until answered returns.
        live = UsernameLive.paused(raw)
            ?: LiveUsername.Checking
                .also { live = it }
                .let {
                    // Runs on the IO dispatcher so a blocking lookup never stalls the UI.
                    // runCatching turns a throw into a failed Result for UsernameLive.answered
                    // instead of cancelling the effect.
                    val free = withContext(Dispatchers.IO) { runCatching { lookup(raw.trim()) } }
                    UsernameLive.answered(raw, free)
                }
    }
    Text(title, style = MaterialTheme.typography.headlineSmall)
    Text(body, style = MaterialTheme.typography.bodyMedium)
    // Every edit is trimmed, so the field never holds leading or trailing spaces.
    OutlinedTextField(
        value = raw,
        onValueChange = { raw = it.trim() },
        enabled = !working,
        label = { Text(stringResource(R.string.username_field)) },
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
        ),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Text(stringResource(R.string.username_rules), style = MaterialTheme.typography.bodySmall)
    // A problem is shown only while the field still holds the name it was about.
    val shown = if (rejected != null && rejected != raw.trim()) null else problem
    // Live-check text appears only when no problem is shown, so the two never contradict each
    // other.
    if (shown == null) when (live) {
        LiveUsername.Checking -> Text(stringResource(R.string.username_checking), style = MaterialTheme.typography.bodyMedium)
        is LiveUsername.Available -> Text(
            stringResource(R.string.username_available, (live as LiveUsername.Available).name),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
        )
        is LiveUsername.Taken -> Text(
            stringResource(R.string.username_taken, (live as LiveUsername.Taken).name),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        LiveUsername.Invalid -> Text(
            stringResource(R.string.username_invalid),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        LiveUsername.Quiet -> {}
    }
    when (shown) {
        // A stale problem is not about anything the user has since typed.
        null -> Unit
        // Here rejected is either null or equal to the trimmed field, so either name matches what
        // the user sees.
        UsernameProblem.TAKEN -> Text(
            stringResource(R.string.username_taken, rejected ?: raw),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        UsernameProblem.INVALID -> Text(
            stringResource(R.string.username_invalid),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        UsernameProblem.OFFLINE -> Text(
            stringResource(R.string.username_offline, brandName()),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        UsernameProblem.FAILED -> Text(
            stringResource(R.string.username_failed),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // Submitting is blocked while the live check calls the name invalid or
    // taken, unless a problem is already shown.
    Button(
        onClick = { onSubmit(raw) },
        enabled = !working && raw.isNotBlank() &&
            (shown != null || (live != LiveUsername.Invalid && live !is LiveUsername.Taken)),
    ) { Text(button) }
    // While working, the field and button are disabled and this bar stands in for feedback.
    if (working) LinearProgressIndicator(Modifier.fillMaxWidth())
}
