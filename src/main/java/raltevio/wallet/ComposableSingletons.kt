/*
 * Holds ready-made Compose content lambdas, each placing a single Text with a localized string,
 * for button bodies and input-field labels on the wallet, hardware, inbox and money screens. Each
 * value is a read-only property of a Kotlin object, so it is built once when its object is first
 * accessed, and every call site then gets that same instance. The string is looked up by
 * stringResource only when the lambda is composed, so the text follows the configuration at that
 * moment, not at object creation. No mutable state is shared and no call order is needed: a screen
 * just passes a property into a content slot.
 */
package raltevio.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Nested objects are separate JVM classes, so reading a HardwareScreensKt or InboxScreensKt value
 * does not initialize the flat properties declared further down, and the reverse also holds.
 */
internal object ComposableSingletons {

    internal object HardwareScreensKt {
        /**
         * The RowScope receiver matches row-based content slots such as a Material3 Button's. The
         * body uses no RowScope member, so the Text is simply laid out as the row's only child.
         */
        internal val `lambda$-1871493530`: @Composable RowScope.() -> Unit = { Text(text = stringResource(
                id = R.string.hardware_search_button)) }

        /**
         * Several back_button lambdas here and below render identical text but are distinct
         * objects. Compose compares lambdas by reference, so passing a different one at a call
         * site counts as a changed parameter.
         */
        internal val `lambda$-975494471`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.back_button)) }

        internal val `lambda$-1196352660`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.hardware_search_again_button))
        }

        internal val `lambda$-590278319`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.back_button)) }

        /**
         * Like the other values here, this resolves its text on every composition, so a locale
         * change between compositions updates the label without recreating the object.
         */
        internal val `lambda$516226980`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.ledger_blind_signing_recheck_button))
        }

        internal val `lambda$1181420556`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.ledger_permission_accept_button))
        }

        internal val `lambda$-727195809`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.back_button)) }

        internal val `lambda$-1954514862`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.hardware_use_this_button))
        }

        internal val `lambda$-330367279`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.back_button)) }

        internal val `lambda$-282427906`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.hardware_confirm_button))
        }

        internal val `lambda$1393626001`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.back_button)) }
    }

    /**
     * Initialized on first access independently of HardwareScreensKt, and it holds only two
     * entries.
     */
    internal object InboxScreensKt {
        internal val `lambda$-1591914143`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.back_button)) }

        /**
         * Uses the same RowScope slot shape as the back button above, so either can be passed
         * where a button body is expected.
         */
        internal val `lambda$-1735213561`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.profile_list_more))
        }
    }

    /**
     * Cached `@Composable` button and field-label contents used by the wallet screens.
     */

    val doorsCreateButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.doors_create_button)) }
    val doorsLogInButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.doors_log_in_button)) }
    val recoverDoorButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.recover_door_button)) }
    val scanButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.scan_button)) }
    val doorsRaltevioLoginButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.doors_raltevio_login_button)) }
    val doorsSeedPhraseButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.doors_seed_phrase_button)) }
    val doorsHardwareButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.doors_hardware_button)) }
    /**
     * backButton1 through backButton7 all resolve back_button. Keeping each screen on its own
     * property preserves that call site's lambda identity across recompositions.
     */
    val backButton1: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.back_button)) }
    val backButton2: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.back_button)) }
    val usernameContinueButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.username_continue_button)) }
    val createSeedButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.create_seed_button)) }
    val createLedgerButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.create_ledger_button)) }
    val backButton3: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.back_button)) }
    val createReadyButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.create_ready_button)) }
    val createReadyCancel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.create_ready_cancel)) }
    val removeAccountConfirm: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.remove_account_confirm)) }
    val removeAccountKeep: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.remove_account_keep)) }
    /**
     * This has no RowScope receiver, which fits a plain label slot such as a text field's label
     * parameter rather than a button body.
     */
    val signInUsernameLabel: @Composable () -> Unit = { Text(stringResource(R.string.sign_in_username_label)) }
    val signInPasswordLabel: @Composable () -> Unit = { Text(stringResource(R.string.sign_in_password_label)) }
    val signInButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.sign_in_button)) }
    val backButton4: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.back_button)) }
    val phraseContinueButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.phrase_continue_button)) }
    val phraseStartOverButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.phrase_start_over_button)) }
    /**
     * This also has no receiver, so it cannot be passed where a RowScope content lambda is
     * required, and the RowScope ones cannot be passed here.
     */
    val importLabel: @Composable () -> Unit = { Text(stringResource(R.string.import_label)) }
    val importButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.import_button)) }
    val backButton5: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.back_button)) }
    val importCreateButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.import_create_button)) }
    val importKeyOnlyButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.import_key_only_button)) }
    val importContinueButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.import_continue_button)) }
    val backButton6: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.back_button)) }
    val setUpButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.set_up_button)) }
    val backButton7: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.back_button)) }
    val unlockButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.unlock_button)) }
    val unlockUseBiometric: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.unlock_use_biometric)) }
    /**
     * The two-argument stringResource formats the resource with appName() as its first format
     * argument. For example, a pattern "Open %1$s" with appName() returning "X" shows "Open X".
     * appName() runs again on each composition of this lambda.
     */
    val privacyLockedButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.privacy_locked_button, appName())) }
    val privacyContinueButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.privacy_continue_button)) }
    val rotationNotificationsButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.rotation_notifications_button)) }
    val portfolioRefresh: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.portfolio_refresh)) }
    /**
     * Off and on get separate properties, so a screen chooses the label by picking the property,
     * with no flag inside the lambda.
     */
    val unlockedBiometricOffButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.unlocked_biometric_off_button)) }
    /**
     * This is the last flat entry. Adding one only needs a new string resource id and the same
     * Text(stringResource(...)) shape.
     */
    val unlockedBiometricOnButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.unlocked_biometric_on_button)) }
}

// Shared button labels for the money screens.
public object `ComposableSingletons$MoneyScreensKt` {
  /**
   * Unlike ComposableSingletons, this object is public while its members are internal, so the
   * values stay usable only within this module.
   */
  internal val `lambda$1095284564`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.back_button))
      }

  /**
   * Screen title strings are reused here as button text, so renaming a title resource also changes
   * the matching button.
   */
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
   * This and the entry at the withdraw_quote step both resolve withdraw_confirm but are separate
   * instances, and each keeps a stable identity for its own call site.
   */
  internal val `lambda$1206160661`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.withdraw_confirm))
      }

  /**
   * This duplicates the solpay_cancel entry further down, and the two render the same text.
   */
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
   * Four web_dismiss lambdas follow, each producing the same Text. They differ only in identity,
   * so whichever one a call site uses should stay fixed there to avoid needless recomposition.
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

  /**
   * This is the last of the four identical web_dismiss entries, and like every value in this
   * object it captures nothing but a resource id.
   */
  internal val `lambda$_1547840733`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.web_dismiss))
      }
}
