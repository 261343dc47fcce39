/*
 * Holds four composable blocks, each showing one localized string through stringResource as a
 * single Text. Each is a val on an object, so every lambda is built once and reused. The RowScope
 * receiver lets them fill Row-scoped slots such as Material 3 button content.
 */
package raltevio.wallet.verify

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import raltevio.wallet.R

/** Button labels shared by the donation screens. */
public final object ComposableSingletonsDonationScreensKt {
  /**
   * No style is set, so each Text here takes whatever style the enclosing slot provides.
   */
  public val lambda_493115669: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.donation_continue))
      }

  public val lambda_2060090585: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.donation_not_now))
      }

  public val lambda_1999083525: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.donation_settings_keep))
      }

  public val lambda_2104185942: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(text = stringResource(R.string.donation_settings_delete))
      }
}
