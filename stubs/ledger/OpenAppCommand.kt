// Stand-in for the Ledger Device Management Kit, which is not served here (README, Stand-ins):
// the reasons opening an application fails, which are operation failures too.
package com.ledger.devicemanagement.api.command.openapp

import com.ledger.devicemanagement.api.DeviceOperationFailureReason

interface OpenApplicationCommandFailureReason : DeviceOperationFailureReason {
    data object UnknownApplicationName : OpenApplicationCommandFailureReason
    data object UserConsentRejected : OpenApplicationCommandFailureReason
    data object PinNotValidated : OpenApplicationCommandFailureReason
}
