/*
 * Drives Vault with storage under the app's files directory, KeystoreDeviceKeys and a clock field
 * the tests move by hand, checking the PIN lockout schedule, the refusals around setting up, and
 * adding and removing biometric unlock.
 */
package raltevio.wallet.vault

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import raltevio.wallet.ffi.SigningKey
import stubs.keystore.AndroidKeyStoreProvider

/** The vault seals a key under a PIN, wrapped by the AndroidKeyStore device key (stubs/keystore). */
@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private lateinit var vault: Vault
    private var clock = 1_000_000L

    @Before
    fun setUp() {
        // The keystore provider is installed before the device keys are built over it.
        AndroidKeyStoreProvider.install()
        val directory = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "vault")
        // now reads clock on each call, so moving clock moves the vault's time.
        vault = Vault(VaultStorage(directory), KeystoreDeviceKeys("device", "biometric"), now = { clock })
    }

    @Test
    fun fourMissesAreFreeThenTheWaitEscalatesCountsNothingWhileItRunsAndTheRightPinClearsIt() {
        SigningKey.generate().use { vault.store(it, PIN, biometricCipher = null) }
        // Misses one to four cost nothing; the fifth starts a 30_000 ms wait.
        val waits = (1..5).map { wrong().lockoutMillis }
        assertEquals(listOf(0L, 0L, 0L, 0L, 30_000L), waits)
        // Even the right PIN waits, and the refused try is not counted.
        assertEquals(30_000L, (runCatching { vault.unlockWithPin(PIN) }.exceptionOrNull() as UnlockException.LockedOut).remainingMillis)
        // A clock set back before the failure still serves the whole wait.
        clock -= 60_000L
        assertEquals(30_000L, vault.lockoutRemainingMillis())
        // 90_000 forward puts the clock 30_000 past the failure, so the wait is over; the sixth
        // miss counts and doubles the wait to 60_000.
        clock += 90_000L
        assertEquals(6, wrong().failures)
        assertEquals(60_000L, vault.lockoutRemainingMillis())
        clock += 60_000L
        // After that wait the right PIN opens the key and resets the count, so the next miss is
        // failure 1.
        vault.unlockWithPin(PIN).close()
        assertEquals(1, wrong().failures)
    }

    @Test
    fun setUpRefusals() {
        assertTrue(runCatching { vault.unlockWithPin(PIN) }.exceptionOrNull() is UnlockException.NotSetUp)
        SigningKey.generate().use { key ->
            assertEquals(6, (runCatching { vault.store(key, "12345", null) }.exceptionOrNull() as UnlockException.PinTooShort).minimum)
            assertEquals(Vault.Status.Empty, vault.status())
            vault.store(key, PIN, biometricCipher = null)
            // A second key never replaces the stored one.
            assertTrue(runCatching { vault.store(key, "111111", null) }.exceptionOrNull() is UnlockException.AlreadySetUp)
        }
        // Asking for the unlock cipher before biometric is enabled is refused.
        assertTrue(runCatching { vault.biometricUnlockCipher() }.exceptionOrNull() is UnlockException.BiometricNotEnabled)
    }

    @Test
    fun biometricUnlockIsAddedOnlyWithThePinOpensTheSameKeyAndGoesWhenTurnedOff() {
        val address = SigningKey.generate().use { vault.store(it, PIN, biometricCipher = null); it.publicKey() }
        // A wrong PIN cannot add biometric unlock, and the status is unchanged.
        assertTrue(runCatching { vault.enableBiometric("000000", vault.newBiometricEnrolmentCipher()) }.exceptionOrNull() is UnlockException.WrongPin)
        assertEquals(Vault.Status.Ready(biometricEnabled = false), vault.status())
        vault.enableBiometric(PIN, vault.newBiometricEnrolmentCipher())
        assertEquals(Vault.Status.Ready(biometricEnabled = true), vault.status())
        // Biometric unlock opens the key with the address the PIN stored.
        assertEquals(address, vault.unlockWithBiometric(vault.biometricUnlockCipher()).use { it.publicKey() })
        vault.disableBiometric()
        assertEquals(Vault.Status.Ready(biometricEnabled = false), vault.status())
    }

    /**
     * The cast fails the test if the wrong PIN throws anything but WrongPin.
     */
    private fun wrong(): UnlockException.WrongPin =
        runCatching { vault.unlockWithPin("000000") }.exceptionOrNull() as UnlockException.WrongPin

    private companion object {
        const val PIN = "482913"
    }
}
