package raltevio.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged

/** Receives focus reports for an entered secret; null when none is provided. */
val LocalBriefAbsence: ProvidableCompositionLocal<BriefAbsence?> = staticCompositionLocalOf { null }

/**
 * Reports an entered secret's focus to [LocalBriefAbsence]; unchanged when
 * none is provided.
 */
@Composable
fun Modifier.credentialEntry(): Modifier {
    // Without a provided receiver the modifier is returned unchanged and no focus is reported.
    val shield = LocalBriefAbsence.current ?: return this
    // Remembered once per call site, so the receiver can tell this entry from others across
    // recompositions.
    val token = remember { Any() }
    DisposableEffect(shield, token) {
        // Leaving composition or switching receivers reports this entry as unfocused, so it is
        // never left counted as focused.
        onDispose { shield.credentialFocus(token, false) }
    }
    val onFocus = remember(shield, token) {
        { focus: FocusState -> shield.credentialFocus(token, focus.isFocused) }
    }
    return onFocusChanged(onFocus)
}
