/*
 * Gives each LedgerProblem the string resource shown to the person; because the when is used as a
 * value and has no else branch, a new problem added without a text here stops the build.
 */
@file:JvmName("LedgerPermissionsKt")

package raltevio.wallet.ledger

import androidx.annotation.StringRes
import raltevio.wallet.R

/** The text shown to the person for this problem. */
@StringRes
fun LedgerProblem.textResource(): Int = when (this) {
    // HardwareLink.find throws this when no Ledger answered, or when several answered and none had
    // the expected name.
    LedgerProblem.NOT_FOUND -> R.string.ledger_problem_not_found
    LedgerProblem.BLUETOOTH_OFF -> R.string.ledger_problem_bluetooth_off
    LedgerProblem.LOCATION_OFF -> R.string.ledger_problem_location_off
    LedgerProblem.PERMISSION_MISSING -> R.string.ledger_problem_permission
    LedgerProblem.LOCKED -> R.string.ledger_problem_locked
    LedgerProblem.APP_NOT_INSTALLED -> R.string.ledger_problem_app_not_installed
    LedgerProblem.BLIND_SIGNING_OFF -> R.string.ledger_problem_blind_signing_off
    LedgerProblem.REJECTED -> R.string.ledger_problem_rejected
    LedgerProblem.DISCONNECTED -> R.string.ledger_problem_disconnected
    LedgerProblem.WRONG_DEVICE -> R.string.ledger_problem_wrong_device
    LedgerProblem.APP_NOT_OPEN -> R.string.ledger_problem_app_not_open
    LedgerProblem.TOO_LARGE -> R.string.ledger_problem_too_large
    LedgerProblem.REFUSED -> R.string.ledger_problem_refused
}
