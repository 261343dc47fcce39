package raltevio.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import raltevio.wallet.R
import raltevio.wallet.signer.AccountSigner
import raltevio.wallet.you.Load
import raltevio.wallet.you.YouController

// Shows the list of withheld posts with their publish and retry states.

@Composable
private fun WithheldPosts(signer: AccountSigner, controller: YouController) {
    // This reloads when the account changes. The Idle check stops it from fetching again when the
    // screen re-enters composition after a load has already started.
    LaunchedEffect(signer.address) {
        if (controller.withheld == Load.Idle) {
            controller.loadWithheld(signer)
        }
    }
    // Any state other than Ready counts as an empty list.
    val posts = (controller.withheld as? Load.Ready)?.value.orEmpty()
    // The card stays visible after the last post is published, so the published notice can still
    // be shown. It is hidden only when there is nothing to list and nothing to report.
    if (posts.isEmpty() && !controller.withheldPublished) return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                pluralStringResource(R.plurals.withheld_title, posts.size, posts.size),
                style = MaterialTheme.typography.titleSmall,
            )
            if (posts.isNotEmpty()) {
                Text(stringResource(R.string.withheld_body), style = MaterialTheme.typography.bodySmall)
            }
            if (controller.withheldPublished) {
                Text(
                    stringResource(R.string.withheld_published),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            posts.forEach { post ->
                Text(
                    post.body.take(80),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                )
                // A post with no row entry gets an enabled Publish button.
                val row = controller.withheldRows[post.id]
                if (row == YouController.Retry.Waiting) {
                    Text(
                        stringResource(R.string.withheld_waiting),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // This effect runs only while the row is Waiting. When the row leaves that
                    // state, the effect leaves composition and the watch is cancelled.
                    LaunchedEffect(post.id) {
                        controller.watchWithheldPost(post)
                    }
                } else {
                    // The button is disabled while Publishing, so a second tap cannot start a
                    // duplicate publish.
                    OutlinedButton(
                        onClick = { controller.publishWithheld(signer, post.id) },
                        enabled = row != YouController.Retry.Publishing,
                    ) {
                        Text(
                            stringResource(
                                if (row == YouController.Retry.Publishing) {
                                    R.string.withheld_publishing
                                } else {
                                    R.string.withheld_publish
                                },
                            ),
                        )
                    }
                    if (row is YouController.Retry.Failed) {
                        Text(
                            if (row.reason == "NEEDS_PASS") {
                                stringResource(R.string.load_needs_pass)
                            } else {
                                stringResource(R.string.withheld_failed, row.reason)
                            },
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
