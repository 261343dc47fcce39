/*
 * Holds the text and progress blocks that the verification screens pass into composable slots,
 * each kept as a val on an object so one lambda instance is reused. Blocks typed RowScope.() ->
 * Unit fit Row-scoped slots such as button content, while blocks typed () -> Unit fit plain slots
 * such as titles, bodies or labels. Each block reads its string when it composes, so the text
 * follows the current locale, and the object keeps no state.
 */
package raltevio.wallet.verify

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import raltevio.wallet.R

/** Labels, dialog texts and progress content shared by the verification screens. */
public final object ComposableSingletonsVerifyScreensKt {
  public val lambda_1051285424: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.recover_which_button))
      }

  public val lambda_1728243382: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.claim_username_skip))
      }

  public val lambda_1347389109: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        // titleLarge overrides the style the enclosing slot would supply, so this label renders
        // larger than the entries that keep the default style.
        Text(text = stringResource(R.string.verify_handoff_continue),
            style = MaterialTheme.typography.titleLarge)
      }

  public val lambda_1406609846: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.verify_handoff_back_button))
      }

  public val lambda_1465830583: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.renew_fee_button))
      }

  /**
   * Unlike the entries above, this block has no receiver, so it fits slots typed () -> Unit, such
   * as a text field label, but not a RowScope slot.
   */
  public val lambda_920800718: @Composable() () -> Unit =
      @Composable
      {
        Text(text = stringResource(R.string.recover_password_label))
      }

  public val lambda_316872439: @Composable() () -> Unit =
      @Composable
      {
        Text(text = stringResource(R.string.recover_password_again_label))
      }

  public val lambda_1525051320: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.recover_password_button))
      }

  /**
   * This block, lambda_189181934 and lambda_814650785 show the same retry string but are separate
   * instances, so restyling one leaves the other two unchanged.
   */
  public val lambda_284583962: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.verify_retry_button))
      }

  /**
   * Emits a Text and then a progress bar with no wrapper, so the caller's layout decides how they
   * are placed: in a Column they stack, and in a Box they overlap.
   */
  public val lambda_1552062968: @Composable() () -> Unit =
      @Composable
      {
        Text(text = stringResource(R.string.verify_checking),
            style = MaterialTheme.typography.headlineSmall)
        // With no progress value this Material 3 indicator animates without end, and fillMaxWidth
        // stretches it to the width the parent allows.
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
      }

  public val lambda_106921751: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.verify_one_more_button))
      }

  /**
   * Same heading-and-bar shape as lambda_1552062968, differing only in the string it shows.
   */
  public val lambda_1729725179: @Composable() () -> Unit =
      @Composable
      {
        Text(text = stringResource(R.string.verify_binding),
            style = MaterialTheme.typography.headlineSmall)
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
      }

  public val lambda_70740460: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.verify_done_button))
      }

  public val lambda_189181934: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.verify_retry_button))
      }

  public val lambda_814650785: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.verify_retry_button))
      }

  /**
   * These four entries carry the text for one stop prompt: a title and a body without receivers,
   * then the confirm and keep choices as Row-scoped blocks.
   */
  public val lambda_1115072111: @Composable() () -> Unit =
      @Composable
      {
        Text(text = stringResource(R.string.verify_stop_title))
      }

  public val lambda_2098086898: @Composable() () -> Unit =
      @Composable
      {
        Text(text = stringResource(R.string.verify_stop_body))
      }

  public val lambda_2006570090: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.verify_stop_confirm))
      }

  public val lambda_157046484: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.verify_stop_keep))
      }

  public val lambda_110387083: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.verify_start_button),
            style = MaterialTheme.typography.titleLarge)
      }

  public val lambda_616016604: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.verify_cancel_button))
      }

  /**
   * Color.White is fixed rather than taken from the theme, so this text and the next entry keep
   * the same color in light and dark themes.
   */
  public val lambda_548657722: @Composable() () -> Unit =
      @Composable
      {
        Text(text = stringResource(R.string.verify_flash_heads_up), color =
            Color.White, textAlign = TextAlign.Center, style =
            MaterialTheme.typography.titleMedium)
      }

  public val lambda_1145651495: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.verify_cancel_button), color =
            Color.White)
      }

  public val lambda_348470516: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.verify_pictures_link))
      }

  /**
   * Title, body and two actions for the handoff waiting prompt; the title and body take no
   * receiver, while the two actions are Row-scoped.
   */
  public val lambda_1047154910: @Composable() () -> Unit =
      @Composable
      {
        Text(text = stringResource(R.string.verify_handoff_waiting_title))
      }

  public val lambda_527862623: @Composable() () -> Unit =
      @Composable
      {
        Text(text = stringResource(R.string.verify_handoff_waiting_body))
      }

  public val lambda_1676431922: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.verify_handoff_waiting_switch))
      }

  public val lambda_462061529: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.verify_handoff_waiting_dismiss))
      }
}
