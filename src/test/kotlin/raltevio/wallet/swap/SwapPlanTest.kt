/*
 * Plans swaps with SwapRepository, quoting through JupiterSwap and sponsoring through
 * PurseSwapSponsor, for one key and the identity StandIns registers for it; fromPurse picks
 * whether the input leaves the identity's Balance or the key's wallet.
 */
package raltevio.wallet.swap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.portfolio.UrlHttpTransport
import raltevio.wallet.swap.SwapRepository.Plan
import stubs.server.Product
import stubs.server.Programs
import stubs.server.StandIns

/** How a swap is planned against the stand-in chain, Jupiter and relayer: from the wallet or from the Balance. */
class SwapPlanTest {
    init {
        StandIns.start()
    }

    private val rpc = SolanaRpc(UrlHttpTransport())
    private val repository = SwapRepository(rpc, JupiterSwap(UrlHttpTransport()), PurseSwapSponsor())
    private val key = SigningKey.generate().use { it.publicKey() }
    private val identity = StandIns.registerIdentity(key).identity

    /**
     * Every request swaps its input into WSOL.
     */
    private fun request(amount: ULong, fromPurse: Boolean, input: String = Product.BONN_MINT) =
        SwapRepository.Request(key, identity, input, Programs.WSOL_MINT, amount, 50, fromPurse)

    @Test
    fun refusalsComeBeforeAnyRouteIsAskedFor() {
        // No pool is set up, so only a quote could fail here.
        assertEquals(Plan.BelowWithdrawalMinimum(Product.WITHDRAWAL_MINIMUM.toULong(), 500_000uL), repository.plan(request(500_000uL, true)))
        // A mint other than BONN from the Balance throws rather than giving a plan.
        assertThrows(IllegalArgumentException::class.java) { repository.plan(request(2_000_000uL, true, input = StandIns.createMint(6))) }
        // From the wallet, with no liquidity set, no route is found.
        assertTrue(repository.plan(request(2_000_000uL, false)) is Plan.NoRoute)
    }

    @Test
    fun aBalanceSwapIsSponsoredWithItsWithdrawalFeeAndTheKeyMustCoverTheWsolAccount() {
        StandIns.mintTo(Product.BONN_MINT, identity, 5_000_000)
        StandIns.price(Programs.WSOL_MINT, 100.0)
        StandIns.price(Product.BONN_MINT, 0.02)
        StandIns.liquidity(Programs.WSOL_MINT, 1_000_000_000)
        StandIns.liquidity(Product.BONN_MINT, 1)
        // The key holds no SOL yet, so the plan shows a positive shortfall besides the sponsor's
        // work.
        val unfunded = repository.plan(request(2_000_000uL, true)) as Plan.Atomic
        assertEquals(Product.WITHDRAWAL_FEE.toULong(), unfunded.withdrawalFee)
        assertTrue(unfunded.sponsor!!.fundsWsolAccount && unfunded.sponsor!!.createsBonnAccount)
        assertNotNull(unfunded.withdrawalIndex)
        assertTrue(unfunded.keyShortfallLamports!! > 0L)
        // 10_000_000 lamports on the key bring the shortfall to zero.
        StandIns.fund(key, 10_000_000)
        assertEquals(0L, (repository.plan(request(2_000_000uL, true)) as Plan.Atomic).keyShortfallLamports)
        // From the wallet the key pays its own way.
        StandIns.mintTo(Product.BONN_MINT, key, 2_000_000)
        val own = repository.plan(request(2_000_000uL, false)) as Plan.Atomic
        // No sponsor and no withdrawal fee when the key swaps its own tokens.
        assertEquals(null, own.sponsor)
        assertEquals(0uL, own.withdrawalFee)
    }
}
