package raltevio.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import raltevio.wallet.net.NetworkConfig
import raltevio.wallet.net.NetworkSwitch

/**
 * The network setting's state: the network this process runs on, the other one, and the outcome
 * of the last attempt to switch.
 *
 * A switch is refused while a send or swap is in flight, because the restart would cut it off.
 */
class NetworkToggle(
    current: NetworkConfig,
    private val switch: NetworkSwitch,
    private val sendingOrSwapping: () -> Boolean,
) {
    val active: NetworkConfig = current
    val other: NetworkConfig = NetworkConfig.of(switch.other)

    /** Compose state, so the setting shows a refusal or failure as soon as it happens. */
    var refusedWhileMoving: Boolean by mutableStateOf(false)
        private set
    var failure: String? by mutableStateOf(null)
        private set

    /** Switches to [other]; on success the process restarts and nothing after this runs. */
    fun switchToOther() {
        refusedWhileMoving = sendingOrSwapping()
        if (refusedWhileMoving) return
        failure = null
        try {
            switch.switchTo(other.network)
        } catch (e: IOException) {
            failure = e.message ?: e.javaClass.simpleName
        }
    }
}
