@file:JvmName("PurseWithdrawalsKt")

package raltevio.wallet.you

import java.io.IOException
import org.json.JSONException
import raltevio.wallet.ffi.PortfolioException
import raltevio.wallet.ffi.StatsException
import raltevio.wallet.ffi.deriveEconomicsConfigAddress
import raltevio.wallet.ffi.parseTokenAccount
import raltevio.wallet.ffi.readWithdrawalTerms
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.portfolio.SolanaRpc

/**
 * What it costs to take money out, read from the vault program's
 * economics config account.
 *
 * `null` when the account was not found or could not be read.
 */
fun readPurseTerms(rpc: SolanaRpc, vaultProgramId: String = Endpoints.RALTEVIO_VAULT_PROGRAM_ID): PurseTerms? =
    try {
        // The config address is derived from the program id alone.
        val key = deriveEconomicsConfigAddress(vaultProgramId)
        // No account: no terms.
        rpc.getAccount(key)?.let {
            // The owner goes along with the data so the read can be checked against
            // vaultProgramId.
            val terms = readWithdrawalTerms(it.data, it.owner, vaultProgramId)
            PurseTerms(terms.minimum, terms.fee)
        }
    } catch (_: IOException) {
        // A failed fetch gives null, the same as a missing account, so callers cannot tell the two
        // apart.
        null
    } catch (_: StatsException) {
        // Data the reader cannot parse also means the terms are unknown.
        null
    }

/**
 * What is actually sitting in your own token accounts for [mint],
 * summed over both token programs.
 */
@Throws(IOException::class, JSONException::class, PortfolioException::class)
fun readSpendable(rpc: SolanaRpc, key: String, mint: String): ULong =
    listOf(Endpoints.TOKEN_PROGRAM_ID, Endpoints.TOKEN_2022_PROGRAM_ID).sumOf { program ->
        rpc.getTokenAccounts(key, program)
            .map { parseTokenAccount(it) }
            .filter { it.mint == mint }
            .sumOf { it.amount }
    }
