package raltevio.wallet

import kotlinx.coroutines.delay
import raltevio.wallet.you.OwnPost
import raltevio.wallet.you.YouController

/**
 * Waits a minute, then asks for the withheld post to be retried.
 */
private suspend fun retryAfterDelay(you: YouController, post: OwnPost) {
  // Cancellation during this delay skips the retry entirely.
  delay(60_000L)
  you.retryAgain(post.id)
}
