package raltevio.wallet

import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

@Composable
private fun PhraseScreen(
    controller: UnlockController,
    phrase: UnlockController.Screen.NewWalletPhrase,
) {
    val activity = LocalActivity.current
    // Keep the phrase out of screenshots and the recents preview while it is shown.
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            // Clearing on dispose keeps the window flag from outliving this screen; keying on the
            // activity re-applies it if a new activity hosts the composition.
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    // Saveable so the confirmation survives rotation instead of resetting to unchecked.
    var wroteItDown by rememberSaveable { mutableStateOf(false) }
    Text(stringResource(R.string.phrase_title), style = MaterialTheme.typography.headlineSmall)
    Text(stringResource(R.string.phrase_body), style = MaterialTheme.typography.bodyMedium)
    // Numbering is 1-based for display, so the first word shows as 1.
    phrase.words.forEachIndexed { index, word ->
        Text(
            stringResource(R.string.phrase_word, index + 1, word),
            style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
        )
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = wroteItDown,
            onCheckedChange = { wroteItDown = it },
            enabled = !controller.busy,
        )
        Text(stringResource(R.string.phrase_confirm), style = MaterialTheme.typography.bodyMedium)
    }
    // Continue needs the box ticked and no pending controller work, so the phrase step cannot be
    // skipped or submitted twice.
    Button(
        onClick = { controller.phraseWrittenDown() },
        enabled = !controller.busy && wroteItDown,
    ) { Text(stringResource(R.string.phrase_continue)) }
    TextButton(onClick = { controller.cancelDoor() }, enabled = !controller.busy) {
        Text(stringResource(R.string.action_back))
    }
}
