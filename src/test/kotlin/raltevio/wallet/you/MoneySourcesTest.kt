package raltevio.wallet.you

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Where money for a send or a swap comes from: the wallet, the Balance, a move out of it first, or nowhere. */
class MoneySourcesTest {
    private val terms = PurseTerms(minimum = 50uL, fee = 5uL)

    @Test
    fun aMoveCoversTheShortfallAndTheFeeButNeverLessThanTheMinimum() {
        assertEquals(TopUp.NotNeeded, topUpFor(30uL, 30uL, 1_000uL, terms))
        assertEquals(TopUp.Move(gross = 75uL, fee = 5uL), topUpFor(100uL, 30uL, 1_000uL, terms))
        assertEquals(TopUp.Move(gross = 50uL, fee = 5uL), topUpFor(40uL, 30uL, 1_000uL, terms))
        // A Balance too small for the move, or no known terms, leaves the wallet short by what both could give.
        assertEquals(TopUp.Short(30uL + 65uL), topUpFor(100uL, 30uL, 70uL, terms))
        assertEquals(TopUp.Short(30uL), topUpFor(100uL, 30uL, 1_000uL, null))
    }

    @Test
    fun whatTheBalanceCanMoveIsItsHoldingLessTheFeeOnceAtTheMinimum() {
        assertEquals(95uL, movableFromPurse(100uL, terms))
        assertEquals(0uL, movableFromPurse(49uL, terms))
        assertEquals(0uL, movableFromPurse(100uL, null))
        assertEquals(ULong.MAX_VALUE, sendableTotal(ULong.MAX_VALUE - 1uL, 100uL, terms))
        assertNull(moneyTotal(null, 5uL))
        assertEquals(ULong.MAX_VALUE, moneyTotal(ULong.MAX_VALUE, 5uL))
    }

    @Test
    fun aSwapDrawsOnTheBalanceFirstThenTheWalletThenAMove() {
        assertEquals(SwapFrom.Purse, swapFrom(60uL, 0uL, 100uL, terms))
        // Below the Balance's minimum, the wallet pays.
        assertEquals(SwapFrom.Key, swapFrom(40uL, 40uL, 100uL, terms))
        assertEquals(SwapFrom.MoveFirst(TopUp.Move(50uL, 5uL)), swapFrom(40uL, 0uL, 100uL, terms))
        assertEquals(SwapFrom.Short(10uL + 95uL), swapFrom(200uL, 10uL, 100uL, terms))
    }
}
