package raltevio.wallet

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import raltevio.wallet.net.ActiveNetwork
import raltevio.wallet.net.NetworkConfig

/** The application from the manifest installs the network that the stored choice names (the switch itself: AccountDoorsJobsTest). */
@RunWith(RobolectricTestRunner::class)
class WalletApplicationTest {
    private val app = ApplicationProvider.getApplicationContext<WalletApplication>()

    @Test
    fun freshInstallRunsOnDevnet() {
        assertEquals(NetworkConfig.DEVNET, ActiveNetwork.config)
    }
}
