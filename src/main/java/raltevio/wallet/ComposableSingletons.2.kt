package raltevio.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Shared button labels for the money screens.
public object `ComposableSingletons$MoneyScreensKt` {
  /**
   * Each label lives once in this object, so every caller reuses the same lambda rather than
   * building one per recomposition. The RowScope receiver matches button content slots, and
   * stringResource resolves at composition, so the text follows the current locale.
   */
  internal val `lambda$1095284564`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.back_button))
      }

  internal val `lambda$_226522359`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.send_title))
      }

  internal val `lambda$_1130588032`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.receive_title))
      }

  internal val `lambda$359980673`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.swap_title))
      }

  internal val `lambda$_2026177253`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.nft_title))
      }

  // Empty content slot.
  internal val `lambda$_708899598`: @Composable () -> Unit = {}

  /**
   * Same string as 46, but a separate value; editing one leaves the other unchanged.
   */
  internal val `lambda$1206160661`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.withdraw_confirm))
      }

  internal val `lambda$_1935743262`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.solpay_cancel))
      }

  internal val `lambda$_795847814`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.withdraw_quote_button))
      }

  internal val `lambda$1076610913`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.withdraw_confirm))
      }

  internal val `lambda$_2048408844`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.solpay_cancel))
      }

  internal val `lambda$_1534768292`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.money_deposit_button))
      }

  internal val `lambda$950989408`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.receive_copy_button))
      }

  /**
   * These four show the same dismiss string but are distinct instances, each changed
   * independently.
   */
  internal val `lambda$_1505090298`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.web_dismiss))
      }

  internal val `lambda$_1519340443`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.web_dismiss))
      }

  internal val `lambda$_1533590588`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.web_dismiss))
      }

  internal val `lambda$_1547840733`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.web_dismiss))
      }
}
