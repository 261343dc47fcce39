/*
 * Reusable Compose content lambdas for the send and receive screens, each drawing one Text looked
 * up from string resources when it composes. Values with a RowScope receiver fit the content slot
 * of Material 3 buttons, while the plain ones fit slots such as a text field label.
 */
package raltevio.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The string is resolved on each composition, so the text follows the current locale and
 * configuration.
 */
val backButtonLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.back_button)) }

val recipientLabel: @Composable () -> Unit = { Text(stringResource(R.string.send_recipient_label)) }

val openRequestButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_open_request)) }

val amountLabel: @Composable () -> Unit = { Text(stringResource(R.string.send_amount_label)) }

val useAllButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_use_all)) }

val memoLabel: @Composable () -> Unit = { Text(stringResource(R.string.send_memo_label)) }

val reviewButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_review_button)) }

val cancelButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_cancel_button)) }

/**
 * Shows the same send_cancel_button text as cancelButton, but each val is its own lambda instance,
 * so a screen can pass one per button.
 */
val cancelButton2: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_cancel_button)) }

val cancelButton3: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_cancel_button)) }

val cancelButton4: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_cancel_button)) }

/**
 * Reads its text from the ledger_try_again_button resource, unlike the send_ keys around it.
 */
val tryAgainButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.ledger_try_again_button)) }

val retryCancelButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_cancel_button)) }

val confirmButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_confirm_button)) }

val confirmCancelButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_cancel_button)) }

val receiveBackButtonLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.back_button)) }

val copyButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.receive_copy_button)) }
