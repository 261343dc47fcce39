package raltevio.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.concurrent.Executor
import raltevio.wallet.vault.writeAtomically

/**
 * Remembers that the placeholder note was dismissed, in a small file beside the vault, so the
 * note stays away on this network until the account is removed with its directory.
 */
class PlaceholderNoteStore(private val directory: File) {
    private val file = File(directory, FILE)

    fun dismissed(): Boolean = file.exists()

    fun dismiss() {
        writeAtomically(directory, file, ByteArray(0))
    }

    private companion object {
        const val FILE = "placeholder_note.txt"
    }
}

/**
 * The note that this version is early and parts are missing, until the user dismisses it.
 *
 * The store is read and written on [background]; the note stays hidden until the read says it
 * was never dismissed.
 */
class PlaceholderNote(
    private val store: PlaceholderNoteStore,
    private val background: Executor,
) {
    /** Compose state, so the card appears once the store has been read and goes on dismissal. */
    var visible: Boolean by mutableStateOf(false)
        private set

    init {
        background.execute { visible = !store.dismissed() }
    }

    fun dismiss() {
        visible = false
        // A failed write only brings the note back on the next start.
        background.execute { runCatching { store.dismiss() } }
    }
}

/** The placeholder note as a card with its dismiss button; nothing once dismissed. */
@Composable
fun PlaceholderNoteCard(note: PlaceholderNote) {
    if (!note.visible) return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Column(Modifier.padding(16.dp), Arrangement.spacedBy(8.dp), Alignment.Start) {
            Text(stringResource(R.string.placeholder_note), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = note::dismiss) { Text(stringResource(R.string.placeholder_note_dismiss)) }
        }
    }
}
