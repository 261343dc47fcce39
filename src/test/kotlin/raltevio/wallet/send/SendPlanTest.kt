/*
 * Plans sends with SendRepository against accounts StandIns creates, asserting each Plan.Refused
 * reason, what a ready plan opens and pays, and the sums sendTotal makes. Each plan reads the
 * sender's rows again, so funding or minting between plans changes the next one.
 */
package raltevio.wallet.send

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.portfolio.UrlHttpTransport
import raltevio.wallet.send.SendRepository.DestinationKind
import raltevio.wallet.send.SendRepository.Plan
import raltevio.wallet.send.SendRepository.Reason
import stubs.server.Programs
import stubs.server.StandIns

/** How a send is planned against the stand-in chain: its refusals, its destinations, and what it costs. */
class SendPlanTest {
    init {
        StandIns.start()
    }

    private val rpc = SolanaRpc(UrlHttpTransport())
    private val repository = SendRepository(rpc, "BONN")
    /**
     * Only the address is kept; the key is closed at once.
     */
    private val sender = SigningKey.generate().use { it.publicKey() }

    private fun newAddress() = SigningKey.generate().use { it.publicKey() }

    private fun row(asset: String) = repository.sendable(sender, null).rows.single { it.asset == asset }

    private fun plan(asset: String, to: String, amount: ULong, memo: String? = null) =
        repository.plan(SendRepository.Request(sender, row(asset), to, amount, memo))

    /**
     * The cast makes each use also assert that the plan was refused.
     */
    private fun refusal(plan: Plan) = (plan as Plan.Refused).reason

    @Test
    fun refusalsSayWhatStopsTheSend() {
        val mint = StandIns.createMint(decimals = 6)
        StandIns.mintTo(mint, sender, 1_000_000)
        // A token account of another mint, held by a fresh address.
        val other = StandIns.mintTo(StandIns.createMint(decimals = 6), newAddress(), 0)
        // Without SOL even a token send can't pay its fee and the new account's rent.
        assertTrue(refusal(plan(mint, newAddress(), 1_000uL)) is Reason.NotEnoughSol)
        StandIns.fund(sender, 10_000_000)
        assertEquals(Reason.ToYourself, refusal(plan("SOL0", sender, 1uL)))
        // The reason carries the balance the amount went past.
        assertEquals(Reason.AboveBalance(10_000_000uL), refusal(plan("SOL0", newAddress(), 10_000_001uL)))
        // 1_000 lamports to an empty address is under the rent minimum for a zero-byte account,
        // which the reason carries.
        assertEquals(Reason.BelowRentExemption(rpc.getMinimumBalanceForRentExemption(0)), refusal(plan("SOL0", newAddress(), 1_000uL)))
        // The reason names the mint the destination account holds.
        assertEquals(Reason.DestinationHoldsAnotherMint(rpc.getAccountData(other)!!.let { raltevio.wallet.ffi.parseTokenAccount(it).mint }),
            refusal(plan(mint, other, 1_000uL)))
        // The reason carries the memo's length, 567.
        assertEquals(Reason.MemoTooLong(567), refusal(plan("SOL0", newAddress(), 1_000_000uL, "m".repeat(567))))
        // Sending all of the SOL leaves nothing for the fee.
        assertTrue(refusal(plan("SOL0", newAddress(), 10_000_000uL)) is Reason.NotEnoughSol)
    }

    @Test
    fun aTokenGoesToTheWalletsAccountOpeningItWhenMissingOrStraightToAGivenAccount() {
        StandIns.fund(sender, 100_000_000)
        val mint = StandIns.createMint(decimals = 2, program = Programs.TOKEN_2022)
        StandIns.mintTo(mint, sender, 1_000)
        val wallet = newAddress()
        // To a wallet with no token account, rent is the exemption for a Token-2022 account's size
        // and there are two instructions.
        val opened = plan(mint, wallet, 100uL) as Plan.Ready
        assertEquals(DestinationKind.WALLET, opened.destinationKind)
        assertEquals(rpc.getMinimumBalanceForRentExemption(raltevio.wallet.ffi.tokenAccountRentBytes(Programs.TOKEN_2022).toInt()), opened.rentLamports)
        assertEquals(2, opened.instructions.size)
        val account = StandIns.mintTo(mint, wallet, 0)
        // Once the account exists, no rent is due.
        assertEquals(0L, (plan(mint, wallet, 100uL) as Plan.Ready).rentLamports)
        val direct = plan(mint, account, 100uL, memo = " ") as Plan.Ready
        assertEquals(DestinationKind.TOKEN_ACCOUNT, direct.destinationKind)
        // Sent straight to the token account, the plan names its owning wallet as holder and uses
        // one instruction.
        assertEquals(wallet, direct.holder)
        // A blank memo is none.
        assertEquals(null, direct.memo)
        assertEquals(1, direct.instructions.size)
    }

    @Test
    fun totalsPutFeeAndRentOnTheSolSideAndTheMoveFeeOnTheTokenSide() {
        // SOL side: paid = 1_000_000 + 5_000 fee + 2_000 rent = 1_007_000; the move fee of 9 is
        // left out.
        assertEquals(SendTotal(paid = 1_007_000uL, extraLamports = 0uL, feeKnown = true, received = 1_000_000uL),
            sendTotal(isSol = true, amount = 1_000_000uL, feeLamports = 5_000, rentLamports = 2_000, moveFee = 9uL))
        // Token side: paid = 1_000_000 + 9 = 1_000_009, while the 7_000 lamports of fee and rent
        // go to extraLamports.
        assertEquals(SendTotal(paid = 1_000_009uL, extraLamports = 7_000uL, feeKnown = true, received = 1_000_000uL),
            sendTotal(isSol = false, amount = 1_000_000uL, feeLamports = 5_000, rentLamports = 2_000, moveFee = 9uL))
        // An unpriced fee counts as nothing and is flagged.
        assertEquals(SendTotal(paid = 1_000uL, extraLamports = 0uL, feeKnown = false, received = 1_000uL),
            sendTotal(isSol = true, amount = 1_000uL, feeLamports = null, rentLamports = -1, moveFee = 0uL))
    }
}
