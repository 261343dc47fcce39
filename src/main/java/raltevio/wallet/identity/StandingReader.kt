package raltevio.wallet.identity

import java.io.IOException
import raltevio.wallet.doors.BrokenCardException
import raltevio.wallet.doors.CardLookup
import raltevio.wallet.ffi.CardException
import raltevio.wallet.ffi.StatsException
import raltevio.wallet.ffi.deriveCommunityVaultAddress
import raltevio.wallet.ffi.deriveReputationAddress
import raltevio.wallet.ffi.deriveSasCredentialAddress
import raltevio.wallet.ffi.deriveVerificationConfigAddress
import raltevio.wallet.ffi.deriveVerifiedAttestationAddress
import raltevio.wallet.ffi.readReputation
import raltevio.wallet.ffi.readVerificationConfig
import raltevio.wallet.ffi.readVerifiedPass
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.portfolio.SolanaRpc

/**
 * Reads a card's reputation and verification pass from chain accounts.
 *
 * Without a trusted verification config the pass is unknown, so the result
 * carries `verified = null` rather than false. "No card at all" is a separate
 * answer from "no pass".
 */
class StandingReader(
    private val rpc: SolanaRpc,
    private val cards: CardLookup,
    private val vaultProgramId: String = Endpoints.RALTEVIO_VAULT_PROGRAM_ID,
    private val sasProgramId: String = Endpoints.SAS_PROGRAM_ID,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000L },
) : StandingSource {

    // @Throws lists the checked exceptions so Java callers must handle them; Kotlin callers are
    // not forced to.
    @Throws(IOException::class, BrokenCardException::class, CardException::class, StatsException::class)
    override fun forKey(key: String): Standing {
        // A key with no linked identity has no card and so no standing.
        val wallet = cards.linkedIdentities(listOf(key))[key] ?: return Standing.NoCard

        // A card that the key is not an authority of gives no standing either,
        // so the link is verified before anything is read from it.
        try {
            // Only KeyNotAnAuthority is turned into NoCard. Any other CardException, and
            // BrokenCardException, reach the caller.
            cards.verify(wallet, key)
        } catch (e: CardException.KeyNotAnAuthority) {
            return Standing.NoCard
        }

        // The config is itself an account that can be rewritten. Its SAS
        // program is pinned before either deriveSas* below takes anything from
        // it; a config naming another program counts as no config.
        val config = rpc.getAccount(deriveVerificationConfigAddress(vaultProgramId))
            ?.let { readVerificationConfig(it.data, it.owner, vaultProgramId) }
            ?.takeIf { it.sasProgram == sasProgramId }

        // Without a config no SAS account is read, and the pass stays unknown.
        val sas = config?.let {
            // The credential hangs off the community vault and the pinned SAS program, so nothing
            // from an unpinned config can steer it.
            val credential = deriveSasCredentialAddress(deriveCommunityVaultAddress(vaultProgramId), it.sasProgram)
            val attestation =
                deriveVerifiedAttestationAddress(credential, it.sasSchema, wallet, it.sasProgram)
            Triple(credential, it.sasSchema, attestation)
        }

        // One round trip for both reads rather than two.
        val quiet = rpc.getMultipleAccounts(listOfNotNull(deriveReputationAddress(wallet, vaultProgramId), sas?.third))
        // The reputation address is always first in the list, so index 0 is safe. An absent
        // reputation account gives a null score, not zero.
        val score = quiet[0]?.let { readReputation(it.data, it.owner, vaultProgramId, wallet).score }
        // quiet[1] is the verification pass, checked against the credential
        // and schema named above. A missing account means no pass.
        val verified = sas?.let { (credential, schema, attestation) ->
            quiet[1]?.let {
                // The pass is checked against the current time in whole seconds from clock.
                // sasProgramId equals it.sasProgram here because of the takeIf above.
                readVerifiedPass(it.data, it.owner, sasProgramId, credential, schema, wallet, clock()).valid
            } ?: false
        }
        return Standing.Card(wallet, score, verified)
    }
}
