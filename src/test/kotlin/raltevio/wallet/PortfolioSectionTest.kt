/*
 * Checks which notes PortfolioSection shows under the total, for two snapshots that differ only in
 * their price outage flag and their age. Each controller is given a fixed snapshot, executors that
 * run on the calling thread, and a clock set a given number of milliseconds after the snapshot's
 * fetch time, so what is drawn follows only from those inputs. Both sections are drawn in one
 * column, and each expected note must appear exactly once across the two.
 */
package raltevio.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.util.concurrent.Executor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import raltevio.wallet.portfolio.Holders
import raltevio.wallet.portfolio.PortfolioRow
import raltevio.wallet.portfolio.PortfolioSnapshot
import raltevio.wallet.portfolio.PriceSource

/** The notes under the portfolio's total: a price outage, assets left unpriced, and a snapshot a minute old. */
@RunWith(RobolectricTestRunner::class)
class PortfolioSectionTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Runs each task on the calling thread, so the controller has its snapshot as soon as it is
     * built.
     */
    private val now = Executor { it.run() }

    /**
     * The clock reads fetch time plus age: 1_000 + 59_999 = 61_000 is just under a minute after
     * fetching, and 1_000 + 60_000 is exactly a minute.
     */
    private fun shown(snapshot: PortfolioSnapshot, age: Long) =
        PortfolioController({ snapshot }, now, now, clock = { snapshot.fetchedAtMillis + age })

    /**
     * A null price gives PriceSource.NONE, and any price gives PriceSource.JUPITER.
     */
    private fun row(asset: String, price: Double?) =
        PortfolioRow(asset, asset, 1.0, 6, price, price, if (price == null) PriceSource.NONE else PriceSource.JUPITER)

    @Test
    fun anOutageOutranksUnpricedAssetsAndAMinuteOldSnapshotIsStale() {
        // A and B have no price and C has one, so two assets are unpriced.
        val unpriced = listOf(row("A", null), row("B", null), row("C", 1.0))
        val sections = listOf(
            shown(PortfolioSnapshot(unpriced, 1.0, 2, priceOutage = true, fetchedAtMillis = 1_000), 59_999),
            shown(PortfolioSnapshot(unpriced, 1.0, 2, priceOutage = false, fetchedAtMillis = 1_000), 60_000),
        )
        compose.setContent { Column { sections.forEach { PortfolioSection(it, Holders(listOf("k"))) } } }
        // Only the first snapshot has an outage, so only its note shows.
        compose.onAllNodesWithText("Prices are unavailable right now.").assertCountEquals(1)
        // The outage note outranks the unpriced one, so only the second section shows it.
        compose.onAllNodesWithText("Leaves out 2 assets with no price.").assertCountEquals(1)
        // 59_999 ms is not yet a minute, so only the second section reads as stale.
        compose.onAllNodesWithText("Updated 1 minute ago").assertCountEquals(1)
    }
}
