package raltevio.wallet

import androidx.compose.foundation.clickable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

@Composable
private fun VersionLine(shell: AppShell) {
    // Held by remember, so the count survives recomposition but restarts at zero once this line
    // leaves the composition. Taps are never timed, so slow taps still count.
    var tapCount by remember { mutableIntStateOf(0) }
    Text(
        text = stringResource(R.string.gear_version, "0.1.27"),
        style = MaterialTheme.typography.bodySmall,
        // Seven taps on the version line unlock the debug tools.
        modifier = Modifier.clickable {
            // Past seven, each tap just sets the flag again.
            tapCount++
            if (tapCount >= 7) shell.debugTools = true
        },
    )
    if (shell.debugTools) {
        TextButton(onClick = { shell.diagnostics = true }) { Text(stringResource(R.string.debug_diagnostics_title)) }
    }
}
