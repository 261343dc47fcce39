package raltevio.wallet.you

import raltevio.wallet.net.PlatformSession
import raltevio.wallet.signer.TextSigner

/**
 * Decides whether a sign-in may happen without someone in front of
 * it.  A hardware signer that is not asked interactively only goes
 * ahead when the current session already belongs to it.
 */
class SessionGate(private val platformSession: PlatformSession) {
    /** Runs [call] with the signed-in session's token, or refuses with
     *  [NeedsDevice] when a hardware signer would have to sign in
     *  unattended. */
    fun <T> run(
        signer: TextSigner,
        interactive: Boolean,
        call: (String) -> T,
    ): T {
        // Software signers and interactive calls always go through; only an unattended hardware
        // signer is checked.
        val unattended = signer.hardware && !interactive
        // No current session counts as a mismatch, since null never equals an address.
        if (unattended && platformSession.current?.signer != signer.address) {
            throw NeedsDevice()
        }
        return platformSession.signedIn(signer, call)
    }

    /** Raised when the sign-in would need the hardware device. */
    class NeedsDevice : Exception("the sign-in waits for the device")
}
