package raltevio.wallet.rotation

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException
import raltevio.wallet.ffi.CardException
import raltevio.wallet.ffi.readIdentityCardForKey
import raltevio.wallet.identity.IdentityStore
import raltevio.wallet.net.NetworkConfig
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.portfolio.UrlHttpTransport

/**
 * Checks every identity we hold for a rotation in progress, on every network.
 */
class RotationWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        var incomplete = false

        // Every network is checked even after one fails, so one unreachable network does not hide
        // a rotation on another.
        for (network in NetworkConfig.ALL) {
            if (!check(network)) incomplete = true
        }

        // Any network that could not be read is tried again.
        return if (incomplete) Result.retry() else Result.success()
    }

    /**
     * @return whether this network was checked at all
     */
    @Suppress("ReturnCount")
    private fun check(network: NetworkConfig): Boolean {
        val vault = network.vaultDirectory(applicationContext.filesDir)
        val store = IdentityStore(vault)
        val told = MovedWatermark(vault)
        // With no identity stored, any alert left for this network is cleared and the run counts
        // as done.
        val ours = store.read() ?: run {
            // No identity on this network: clear any alert left over.
            RotationAlerts(applicationContext, network).clear()
            return true
        }

        val rpc = SolanaRpc(UrlHttpTransport(), url = network.rpcUrl)
        val account = try {
            rpc.getAccount(ours.identity)
        } catch (_: IOException) {
            // An RPC IOException is the only outcome that makes this return false, and so the only
            // one that triggers a retry.
            return false
        }

        // No account on chain: nothing to check.
        if (account == null) return true

        val alerts = RotationAlerts(applicationContext, network)
        val rotation = try {
            readIdentityCardForKey(
                account.data,
                owner = account.owner,
                vaultProgramId = network.raltevioVaultProgramId,
                identityAddress = ours.identity,
                key = ours.key,
            ).pending
        } catch (_: CardException.KeyNotAnAuthority) {
            // Our key is no longer an authority on this card. Told once, not on every run.
            if (!told.told(ours)) {
                alerts.cardMoved()
                told.remember(ours)
            }
            // The remembered rotation belonged to a card that is no longer ours.
            store.rememberRotation(null)
            // Returns true: a card that no longer names our key is an answer, not a failure, so it
            // causes no retry.
            return true
        } catch (_: CardException) {
            // The card could not be read; the next run reads it again.
            return true
        }
        // The card names our key as an authority.
        told.forget()

        when {
            // No pending rotation clears the alert; a rotation the store already knows raises no
            // new one.
            rotation == null -> alerts.clear()
            store.isNew(rotation) -> alerts.rotationOpened(rotation)
        }
        // Stored after the isNew check, not before it; a null clears the remembered rotation.
        store.rememberRotation(rotation)
        return true
    }
}
