// Stand-in for the Ledger Device Management Kit, which is not served here (README, Stand-ins):
// the action that opens an application on the device, and the prompt it shows.
package com.ledger.devicemanagement.api.deviceaction.openapp

import com.ledger.devicemanagement.api.deviceaction.UserInteractionRequirement

class OpenApplicationDeviceAction(val applicationName: String)

interface OpenApplicationUserInteractionDeviceAction : UserInteractionRequirement {
    /** The device asks its owner to confirm opening the application. */
    data object ConfirmOpenApp : OpenApplicationUserInteractionDeviceAction
}
