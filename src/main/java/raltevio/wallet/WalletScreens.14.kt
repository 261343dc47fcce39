package raltevio.wallet

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import raltevio.wallet.ffi.AddressException

/** A short warning line, in the error colour but not shouting. */
@Composable
fun Hint(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Why an address will not do, in words the user can act on. */
@Composable
fun addressErrorText(reason: AddressException): String = when (reason) {
    is AddressException.Empty -> stringResource(R.string.address_error_empty)
    is AddressException.WrongLength -> {
        val length = reason.length.toInt()
        // The count both picks the plural form and fills the placeholder, so it is passed twice.
        pluralStringResource(R.plurals.address_error_length, length, length)
    }
    is AddressException.InvalidCharacter ->
        stringResource(R.string.address_error_character, reason.character, reason.index.toInt())
}

/** A wait, in the largest whole unit that fits, rounded up. */
@Composable
fun waitText(millis: Long): String {
    // Rounds up, so 1001 ms shows as 2 seconds and any positive wait shows as at least 1 second.
    val seconds = ((millis + 999) / 1000).toInt()
    return when {
        seconds >= 3600 -> {
            // Rounded up again, so 3601 seconds shows as 2 hours.
            val hours = (seconds + 3599) / 3600
            pluralStringResource(R.plurals.wait_hours, hours, hours)
        }
        seconds >= 60 -> {
            // Rounded up, so 61 seconds shows as 2 minutes.
            val minutes = (seconds + 59) / 60
            pluralStringResource(R.plurals.wait_minutes, minutes, minutes)
        }
        else -> pluralStringResource(R.plurals.wait_seconds, seconds, seconds)
    }
}

/** Milliseconds left until [deadline], or 0 if there is none or it has passed. */
private fun millisUntil(deadline: Long): Long =
    if (deadline <= 0) 0L else (deadline - System.currentTimeMillis()).coerceAtLeast(0L)
