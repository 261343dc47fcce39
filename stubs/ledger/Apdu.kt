// Stand-in for the Ledger Device Management Kit, which is not served here (README, Stand-ins):
// the command a caller hands to sendApdu.
package com.ledger.devicemanagement.api.apdu

/** One APDU as the caller built it. */
interface ApduPayload {
    fun rawApdu(): ByteArray

    fun containsOtherData(): Boolean
}
