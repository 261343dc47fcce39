/*
 * Renders the scan-to-pair screen, choosing its middle content from a snapshot of scanner.state.
 * In the Scanning state it creates one PreviewView, binds the scanner to it with the current
 * lifecycle owner, and unbinds when that content leaves the composition. Back and the manual-entry
 * button both call scanner.cancel(), so the two exits behave alike.
 */
package raltevio.wallet

import androidx.activity.compose.BackHandler
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import raltevio.wallet.scan.CodeScanner

/** Scan-to-pair screen, with a warning when a wrong code was scanned. */
@Composable
fun ScanScreen(scanner: CodeScanner) {
    // Back cancels the scan.
    BackHandler { scanner.cancel() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.scan_title), style = MaterialTheme.typography.headlineSmall)

        // Binding the state in the when subject lets the Scanning branch read wrongCode through a
        // smart cast, and every branch sees the same snapshot.
        when (val state = scanner.state) {
            is CodeScanner.State.Scanning -> {
                Text(
                    stringResource(R.string.scan_instructions),
                    style = MaterialTheme.typography.bodyMedium,
                )
                val context = LocalContext.current
                val owner = LocalLifecycleOwner.current
                // remember keeps one PreviewView across recompositions, so the view passed to bind
                // is the same one that AndroidView shows.
                val previewView = remember { PreviewView(context) }
                // The camera stays bound to the preview while this is shown.
                DisposableEffect(owner) {
                    // The effect is keyed on owner, so a new lifecycle owner unbinds and then
                    // binds again; leaving the Scanning branch also runs onDispose.
                    scanner.bind(owner, previewView)
                    onDispose { scanner.unbind() }
                }
                // The factory hands back the remembered view instead of building a new one, so the
                // preview stays attached to the bound camera.
                AndroidView(
                    factory = { previewView },
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f),
                )
                if (state.wrongCode) {
                    Text(
                        stringResource(R.string.scan_wrong_code, brandName()),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            CodeScanner.State.NoCamera -> {
                Text(
                    stringResource(R.string.scan_no_camera, appName()),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // In the NoCamera state the OK button calls start() rather than cancel().
                Button(onClick = { scanner.start() }) {
                    Text(stringResource(R.string.app_ok))
                }
            }
            CodeScanner.State.CameraFailed -> {
                Text(
                    stringResource(R.string.scan_camera_failed),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Idle adds nothing, leaving only the title and the manual-entry button.
            CodeScanner.State.Idle -> {}
        }

        // This button sits outside the when, so it shows in every state.
        TextButton(onClick = { scanner.cancel() }) {
            Text(stringResource(R.string.scan_use_manual))
        }
    }
}
