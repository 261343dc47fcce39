// Stand-in for the Ledger Device Management Kit, which is not served here (README, Stand-ins):
// the states a device action passes through.
package com.ledger.devicemanagement.api.deviceaction

import com.ledger.devicemanagement.api.DeviceOperationFailureReason

/** What the owner has to do on the device before an action goes on. */
interface UserInteractionRequirement {
    data object UnlockDevice : UserInteractionRequirement
}

sealed class DeviceActionResult {
    /** The action waits on the owner. */
    class IntermediateValue(val userRequirement: UserInteractionRequirement) : DeviceActionResult()

    data object Success : DeviceActionResult()

    class Failure(val reason: DeviceOperationFailureReason) : DeviceActionResult()
}
