package raltevio.wallet.ledger

import androidx.test.core.app.ApplicationProvider
import com.ledger.devicemanagement.StandInLedger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import raltevio.wallet.verify.Base58

/** A Ledger account signs through the kit with the stand-in device (stubs/ledger). */
@RunWith(RobolectricTestRunner::class)
class LedgerSignerTest {
    private val device = StandInLedger.device
    private val link = HardwareLink(DmkLedgerDevices.get(ApplicationProvider.getApplicationContext()), device.found.name)
    private val path = LedgerPath(LedgerPath.Form.RALTEVIO, 0)

    @Test
    fun theDevicesSignatureVerifiesForTheAddressItReported() {
        val address = link.ready().publicKey(path, confirmOnDevice = true)
        val text = "Sign in to the platform"

        val signature = LedgerSigner(address, path, link).signText(text).signature

        // The X.509 form of a raw ed25519 public key is a fixed prefix and the key.
        val spki = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
        // Base58.decode32 gives the raw key bytes that follow the prefix.
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(spki + Base58.decode32(address)))
        val verifier = Signature.getInstance("Ed25519").apply {
            initVerify(key)
            // The verifier is fed the off-chain envelope of text and address, so the check holds
            // only if the device signed that envelope.
            update(OffchainMessage.envelope(text, address))
        }
        assertTrue(verifier.verify(signature))
    }

    @Test
    fun aSignatureDeclinedOnTheDeviceIsRejected() {
        val address = link.ready().publicKey(path, confirmOnDevice = false)
        device.approves = false
        try {
            LedgerSigner(address, path, link).signText("Sign in to the platform")
            fail("signed")
        } catch (e: LedgerException) {
            assertEquals(LedgerProblem.REJECTED, e.problem)
        } finally {
            // Restored even when an assertion fails, so later tests meet a device that approves.
            device.approves = true
        }
    }
}
