/*
 * Builds an IdentitySnapshot for a wallet key by finding the key's linked identity card, verifying
 * it, then reading on-chain accounts derived from that card. The vault's verification config is
 * read first; only when its SAS program matches this repository's does an attestation address get
 * derived. The attestation and reputation accounts are then fetched in one batched call. Every
 * snapshot carries the single clock reading taken at the start.
 */
package raltevio.wallet.identity

import java.io.IOException
import raltevio.wallet.doors.BrokenCardException
import raltevio.wallet.doors.CardLookup
import raltevio.wallet.ffi.CardException
import raltevio.wallet.ffi.StatsException
import raltevio.wallet.ffi.VerificationConfig
import raltevio.wallet.ffi.deriveCommunityVaultAddress
import raltevio.wallet.ffi.deriveReputationAddress
import raltevio.wallet.ffi.deriveSasCredentialAddress
import raltevio.wallet.ffi.deriveVerificationConfigAddress
import raltevio.wallet.ffi.deriveVerifiedAttestationAddress
import raltevio.wallet.ffi.readReputation
import raltevio.wallet.ffi.readVerificationConfig
import raltevio.wallet.ffi.readVerifiedPass
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.portfolio.RpcException
import raltevio.wallet.portfolio.SolanaRpc

/**
 * Loads an identity snapshot for a wallet key from the linked identity card
 * and the related on-chain accounts.
 */
class IdentityRepository(
    private val rpc: SolanaRpc,
    private val cards: CardLookup,
    private val vaultProgramId: String = Endpoints.RALTEVIO_VAULT_PROGRAM_ID,
    private val sasProgramId: String = Endpoints.SAS_PROGRAM_ID,
    private val clock: () -> Long = { System.currentTimeMillis() / 1_000L },
) : IdentitySource {
    // Keeps the derived attestation address together with the credential, schema and program that
    // readVerifiedPass checks it against.
    private class AttestationLocation(
        val sasProgramId: String,
        val credential: String,
        val schema: String,
        val address: String,
    )

    @Throws(IOException::class, BrokenCardException::class, CardException::class, StatsException::class)
    override fun load(key: String): IdentitySnapshot {
        val now = clock()
        // A key without a linked identity card yields an otherwise empty snapshot.
        val cardAddress = cards.linkedIdentities(listOf(key))[key]
            ?: return IdentitySnapshot(
                key = key,
                identityAddress = null,
                card = null,
                reputation = null,
                verification = null,
                verificationValiditySeconds = null,
                rotationFastDelaySeconds = null,
                fetchedAtSeconds = now,
            )
        /**
         * Only the card from the verification result goes into the snapshot.
         */
        val card = cards.verify(cardAddress, key).card

        /**
         * A config naming a different SAS program counts as absent, so no attestation is looked up
         * and both config-derived snapshot fields stay null.
         */
        val config = readVerificationConfigAccount()
            ?.takeIf { it.sasProgram == sasProgramId }
        val location = config?.let {
            val community = deriveCommunityVaultAddress(vaultProgramId)
            val credential = deriveSasCredentialAddress(community, it.sasProgram)
            AttestationLocation(
                sasProgramId = it.sasProgram,
                credential = credential,
                schema = it.sasSchema,
                address = deriveVerifiedAttestationAddress(
                    credential,
                    it.sasSchema,
                    cardAddress,
                    it.sasProgram,
                ),
            )
        }
        val reputationAddress = deriveReputationAddress(cardAddress, vaultProgramId)
        /**
         * Holds one or two addresses, with the attestation address first when a location exists,
         * for example [attestation, reputation].
         */
        val addresses = listOfNotNull(location?.address, reputationAddress)
        val fetched = rpc.getMultipleAccounts(addresses)
        /**
         * Pairs each requested address with the result at the same position, so this relies on
         * getMultipleAccounts returning results in request order.
         */
        val accounts = addresses.withIndex().associate { (index, address) -> address to fetched[index] }
        val reputation = accounts[reputationAddress]?.let {
            readReputation(it.data, it.owner, vaultProgramId, cardAddress)
        }
        /**
         * Null when no matching config exists or no account came back for the attestation address;
         * now is the same instant stored as fetchedAtSeconds.
         */
        val pass = location?.let { loc ->
            accounts[loc.address]?.let {
                readVerifiedPass(
                    it.data,
                    it.owner,
                    loc.sasProgramId,
                    loc.credential,
                    loc.schema,
                    cardAddress,
                    now,
                )
            }
        }
        return IdentitySnapshot(
            key = key,
            identityAddress = cardAddress,
            card = card,
            reputation = reputation,
            verification = pass,
            verificationValiditySeconds = config?.verificationValiditySeconds,
            rotationFastDelaySeconds = config?.rotationFastDelay,
            fetchedAtSeconds = now,
        )
    }

    @Throws(StatsException::class, RpcException::class)
    private fun readVerificationConfigAccount(): VerificationConfig? {
        // Returns null when the config account does not exist; otherwise the data is decoded along
        // with its owner and the vault program id.
        val address = deriveVerificationConfigAddress(vaultProgramId)
        val info = rpc.getAccount(address) ?: return null
        return readVerificationConfig(info.data, info.owner, vaultProgramId)
    }
}
