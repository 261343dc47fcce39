/*
 * Sends signed transfers through SolanaRpc to the node StandIns runs and reads status and balances
 * back, checking that refusals and a request limit come back as exceptions.
 */
package raltevio.wallet.portfolio

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.ffi.UnsignedTransaction
import raltevio.wallet.ffi.signTransaction
import raltevio.wallet.ffi.systemTransferInstruction
import stubs.server.StandIns

/** The app's Solana JSON-RPC client against the stand-in node at the devnet RPC URL. */
class SolanaRpcTest {
    init {
        StandIns.start()
    }

    private val rpc = SolanaRpc(UrlHttpTransport())

    /**
     * Builds a one-instruction transfer paid and signed by from and returns the signed wire bytes;
     * the default blockhash is fetched from the node on each call.
     */
    private fun transfer(from: SigningKey, to: String, lamports: Long, blockhash: String = rpc.getLatestBlockhash()): ByteArray =
        signTransaction(
            UnsignedTransaction(from.publicKey(), blockhash, listOf(systemTransferInstruction(from.publicKey(), to, lamports.toULong())), emptyList()),
            listOf(from),
        ).transaction

    @Test
    fun aSignedTransferLandsAndMovesTheBalance() {
        SigningKey.generate().use { from ->
            SigningKey.generate().use { to ->
                StandIns.fund(from.publicKey(), 1_000_000_000)
                val signature = rpc.sendTransaction(Base64.getEncoder().encodeToString(transfer(from, to.publicKey(), 3_000_000)))
                // Read right after sending, the status is already finalized with no error.
                val status = rpc.getSignatureStatus(signature)!!
                assertEquals("finalized", status.confirmationStatus)
                assertNull(status.error)
                assertEquals(3_000_000L, rpc.getBalance(to.publicKey()))
                // The sender pays the amount plus a 5_000-lamport fee.
                assertEquals(1_000_000_000L - 3_000_000L - 5_000L, rpc.getBalance(from.publicKey()))
            }
        }
    }

    @Test
    fun aBadlySignedOrStaleTransferIsRefusedAndMovesNothing() {
        SigningKey.generate().use { from ->
            StandIns.fund(from.publicKey(), 1_000_000_000)
            val to = SigningKey.generate().use { it.publicKey() }
            // Byte 1 lies in the first signature, after the one-byte signature count, so the
            // changed transaction no longer verifies.
            val forged = transfer(from, to, 3_000_000).also { it[1] = (it[1] + 1).toByte() }
            assertThrows(RpcException::class.java) { rpc.sendTransaction(Base64.getEncoder().encodeToString(forged)) }
            // A fresh public key serves as a blockhash the node never issued.
            val stale = transfer(from, to, 3_000_000, blockhash = SigningKey.generate().use { it.publicKey() })
            val refused = assertThrows(RpcException::class.java) { rpc.sendTransaction(Base64.getEncoder().encodeToString(stale)) }
            assertTrue(refused.message!!.contains("Blockhash not found"))
            assertEquals(0L, rpc.getBalance(to))
        }
    }

    @Test
    fun aBusyNodeIsTold() {
        // Three calls against a limit of 1 raise RpcBusyException; finally sets the limit back for
        // the tests after.
        StandIns.rpcLimit(1)
        try {
            assertThrows(RpcBusyException::class.java) { repeat(3) { rpc.getLatestBlockhash() } }
        } finally {
            StandIns.rpcLimit(1000)
        }
    }
}
