/*
 * Loads provider data for a stored connection: hourly usage series, tagged-resource inventories,
 * current prices and bills. Each public method first resolves the connection, then requires the
 * capability the provider needs, and checks the region where one is passed. It then hands a block
 * to a ConnectionCalls wrapper, which supplies a session and a progress-line callback. Inside the
 * block the session's operation is required, and the blocking provider call runs on the IO
 * dispatcher through runInterruptible, so cancelling the coroutine interrupts that thread.
 */
package app.cloud

import com.altatix.cloud.provider.capability.Capability
import com.altatix.cloud.usage.Bill
import com.altatix.cloud.usage.HourlySeries
import com.altatix.cloud.usage.PriceAsk
import com.altatix.cloud.usage.TaggedResource
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Reads hourly usage series, tagged-resource inventories, current prices,
 * and bills through [ConnectionCalls].
 */
class UsageReader(private val client: ConnectionCalls) {

    /**
     * Hourly series for [signalIds] over the last [days] days, read from the
     * clock's current instant.
     */
    suspend fun loadHourlySeries(
        connectionId: String,
        region: String,
        signalIds: List<String>,
        instanceIds: Set<String>,
        days: Int,
    ): List<HourlySeries> {
        val connection = client.findConnection(connectionId)
        val provider = client.requireCapability(connection, Capability.USAGE)
        client.checkRegion(region)
        // Each requested id must exist in SignalRegistry and belong to this provider. The first id
        // that fails aborts with a 400 before any provider call, and the result keeps the order of
        // signalIds.
        val signals = signalIds.map { id ->
            SignalRegistry.findById(id)?.takeIf { it.provider == provider.id }
                ?: throw ApiStatusException(
                    400,
                    "There is no ${provider.label} signal $id.",
                )
        }
        // The window is fixed once, before the call starts. For example, days = 7 with the clock
        // at T ms gives a start of T minus 604,800,000 ms.
        val end = Instant.ofEpochMilli(client.clock())
        val start = end.minus(Duration.ofDays(days.toLong()))

        // When the session has no series operation, the operation name falls back to "usage",
        // while the block itself still goes through requireResult.
        return client.callWithLabel(
            provider, connection, region, "usage",
            operation = { it.seriesOperation()?.buildSeriesOperation() ?: "usage" },
            summary = { "${it.size} series, hourly over $days days" },
        ) { session, onLine ->
            val series = client.requireResult(session.seriesOperation(), provider, Capability.USAGE)
            runInterruptible(Dispatchers.IO) {
                series.buildSeries(signals, instanceIds, region, start, end, onLine)
            }
        }
    }

    /**
     * Inventory of tagged resources in [region].
     */
    suspend fun loadTaggedResources(connectionId: String, region: String): List<TaggedResource> {
        // This follows the same resolve, capability and region order as loadHourlySeries, but it
        // takes no time window and passes only the region to the provider.
        val connection = client.findConnection(connectionId)
        val provider = client.requireCapability(connection, Capability.USAGE)
        client.checkRegion(region)
        return client.callWithLabel(
            provider, connection, region, "usage",
            operation = { it.seriesOperation()?.listTaggedResourcesOperation() ?: "tags" },
            summary = { "${it.size} tagged" },
        ) { session, onLine ->
            val series = client.requireResult(session.seriesOperation(), provider, Capability.USAGE)
            // The progress callback is passed straight through, so each inventory line reaches the
            // wrapper unchanged.
            runInterruptible(Dispatchers.IO) { series.listTaggedResources(region, onLine) }
        }
    }

    /**
     * Current prices for [asks], keyed by the ask they answer.
     */
    suspend fun loadPrices(connectionId: String, asks: Collection<PriceAsk>): Map<PriceAsk, Double> {
        val connection = client.findConnection(connectionId)
        val provider = client.requireCapability(connection, Capability.PRICES)
        // This value is written inside the call block and read by the label lambda. It stays null
        // until currencyCode() has run.
        var currency: String? = null
        return client.callWithRecording(
            provider, connection,
            // Reports the value observed by this run's price operation.
            label = { currency },
            kind = "usage",
            operation = { it.priceOperation()?.operation ?: "prices" },
            summary = { "${it.size} of ${asks.size} sizes priced" },
        ) { session, onLine ->
            val price = client.requireResult(session.priceOperation(), provider, Capability.PRICES)
            // The currency is captured before the prices are fetched, so it is already set if
            // priceItems fails.
            currency = price.currencyCode()
            runInterruptible(Dispatchers.IO) { price.priceItems(asks, onLine) }
        }
    }

    /**
     * The billing report for the last [daysBack] days, ending at the clock's
     * date in UTC.
     */
    suspend fun loadBill(
        connectionId: String,
        daysBack: Int,
    ): Bill {
        val connection = client.findConnection(connectionId)
        val provider = client.requireCapability(connection, Capability.BILL)
        // The clock's instant becomes a calendar date in UTC, not in the server's zone. For
        // example, daysBack = 30 starts the request 30 calendar days before that date.
        val endExclusive = Instant.ofEpochMilli(client.clock())
            .atOffset(ZoneOffset.UTC).toLocalDate()
        // A concurrent queue is used because lines are added from the IO thread and read back on
        // the caller after the call returns.
        val progressFetches = ConcurrentLinkedQueue<String>()

        // No region is passed or checked for bills.
        val bill = client.callWithLabel(
            provider, connection, null, "usage",
            operation = { it.billOperation()?.operation ?: "bill" },
            summary = { "${it.days.size} service-days, ${it.currency}" },
        ) { session, onLine ->
            val bill = client.requireResult(session.billOperation(), provider, Capability.BILL)
            runInterruptible(Dispatchers.IO) {
                // Starts `daysBack` days before the base date and ends at the base date.
                val start = endExclusive.minusDays(daysBack.toLong())
                bill.bill(start, endExclusive) { line ->
                    progressFetches.add(line)
                    onLine(line)
                }
            }
        }

        // The progress lines collected during the fetch are summarized into the returned bill.
        return bill.copy(calls = client.describeCounts(progressFetches))
    }

}
