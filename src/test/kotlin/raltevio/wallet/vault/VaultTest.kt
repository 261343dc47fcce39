package raltevio.wallet.vault

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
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

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        val directory = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "vault")
        vault = Vault(VaultStorage(directory), KeystoreDeviceKeys("device", "biometric"))
    }

    @Test
    fun aKeyStoredUnderAPinOpensWithIt() {
        val address = SigningKey.generate().use { key ->
            vault.store(key, PIN, biometricCipher = null)
            key.publicKey()
        }
        assertEquals(address, vault.unlockWithPin(PIN).use { it.publicKey() })
    }

    @Test
    fun aWrongPinIsRefusedAndCounted() {
        SigningKey.generate().use { vault.store(it, PIN, biometricCipher = null) }
        try {
            vault.unlockWithPin("000000")
            fail("opened")
        } catch (e: UnlockException.WrongPin) {
            assertEquals(1, e.failures)
        }
    }

    private companion object {
        const val PIN = "482913"
    }
}
