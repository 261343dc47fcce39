package raltevio.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Sets the page sheet's armed flag once a short delay has passed.
internal suspend fun armPageSheetAfterDelay(armed: MutableState<Boolean>) {
    // If the calling coroutine is cancelled during the wait, armed stays false.
    delay(600L)
    armed.value = true
}
