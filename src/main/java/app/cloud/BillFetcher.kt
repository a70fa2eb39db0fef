package app.cloud

import com.altatix.cloud.usage.Bill
import com.altatix.cloud.usage.BillForecast
import com.altatix.cloud.usage.CostDay
import java.time.LocalDate
import java.time.YearMonth
import software.amazon.awssdk.services.costexplorer.CostExplorerClient
import software.amazon.awssdk.services.costexplorer.model.DataUnavailableException
import software.amazon.awssdk.services.costexplorer.model.DateInterval
import software.amazon.awssdk.services.costexplorer.model.GetCostAndUsageRequest
import software.amazon.awssdk.services.costexplorer.model.GetCostForecastRequest
import software.amazon.awssdk.services.costexplorer.model.Granularity
import software.amazon.awssdk.services.costexplorer.model.GroupDefinition
import software.amazon.awssdk.services.costexplorer.model.GroupDefinitionType
import software.amazon.awssdk.services.costexplorer.model.Metric

/**
 * Pages through Cost Explorer for the bill, per day and service, and asks its
 * cost forecast for the rest of the month. The fetch starts no later than the
 * first day of the month before `until`'s, so the current and previous month
 * always come back complete.
 */
object BillFetcher {
    /**
     * A forecast Cost Explorer cannot make yet is recorded as a warning on the
     * bill rather than thrown.
     */
    fun fetchBill(client: CostExplorerClient, from: LocalDate, until: LocalDate, progress: (String) -> Unit): Bill {
        // Example: with until on the 10th and from on the 5th of the same month, paging starts on
        // the 1st of the previous month. An earlier from is kept as given.
        val pageSince = minOf(from, YearMonth.from(until).minusMonths(1).atDay(1))
        val days = mutableListOf<CostDay>()
        var currency: String? = null
        var token: String? = null
        do {
            progress("ce:GetCostAndUsage")
            val page = client.getCostAndUsage { applyCostRequest(pageSince, until, token, it) }
            for (results in page.resultsByTime()) {
                for (group in results.groups()) {
                    // Groups with no UnblendedCost or an unparsable amount are skipped without
                    // failing the page.
                    val metric = group.metrics()["UnblendedCost"] ?: continue
                    val amount = metric.amount()?.toDoubleOrNull() ?: continue
                    // Currency comes from the first parsed metric, even a zero one, so zero-cost
                    // services still supply it.
                    if (currency == null) currency = metric.unit()
                    // Zero amounts are dropped, so a day with no spend has no rows.
                    if (amount != 0.0) {
                        days += CostDay(
                            day = results.timePeriod().start(),
                            service = group.keys().firstOrNull() ?: "Other",
                            amount = amount,
                        )
                    }
                }
            }
            // An empty token is treated like a missing one and ends the paging.
            token = page.nextPageToken()?.takeIf { it.isNotEmpty() }
        } while (token != null)

        val warnings = mutableListOf<String>()
        val month = YearMonth.from(until)
        // When until is the month's last day, until+1 is next month's 1st, so no window remains
        // and no forecast call is made.
        val forecast = if (until.plusDays(1) >= month.plusMonths(1).atDay(1)) {
            null // month closed; no forecast window to ask for
        } else try {
            progress("ce:GetCostForecast")
            val f = client.getCostForecast { applyForecastRequest(until, month, it) }
            // The forecast's unit is used only if no cost row gave one.
            currency = currency ?: f.total()?.unit()
            val first = f.forecastResultsByTime().firstOrNull()
            // A missing total becomes 0.0, while missing interval bounds stay null.
            BillForecast(
                month = month.toString(),
                amount = f.total()?.amount()?.toDoubleOrNull() ?: 0.0,
                low = first?.predictionIntervalLowerBound()?.toDoubleOrNull(),
                high = first?.predictionIntervalUpperBound()?.toDoubleOrNull(),
            )
        } catch (e: DataUnavailableException) {
            // Only DataUnavailableException becomes a warning; any other failure still propagates.
            warnings += "AWS has too little history to forecast this month yet."
            null
        }
        // USD is the fallback when neither call reported a unit.
        return Bill(currency = currency ?: "USD", days = days, forecast = forecast, notes = warnings)
    }

    private fun applyCostRequest(
        pageSince: LocalDate,
        until: LocalDate,
        token: String?,
        b: GetCostAndUsageRequest.Builder,
    ) {
        // The end is until+1 because Cost Explorer treats the end date as exclusive, so until
        // itself is included.
        b.timePeriod(DateInterval.builder().start(pageSince.toString()).end(until.plusDays(1).toString()).build())
            .granularity(Granularity.DAILY).metrics("UnblendedCost")
            .groupBy(GroupDefinition.builder().type(GroupDefinitionType.DIMENSION).key("SERVICE").build())
            .nextPageToken(token)
    }

    /**
     * This is reached only when until+1 falls before next month's 1st, so the window is never
     * empty.
     */
    private fun applyForecastRequest(
        until: LocalDate,
        month: YearMonth,
        b: GetCostForecastRequest.Builder,
    ) {
        // The forecast is mid-month-only, but its window still reaches the month
        // end: the period runs to the 1st of NEXT month, not to until+1.
        b.timePeriod(DateInterval.builder()
            .start(until.plusDays(1).toString())
            .end(month.plusMonths(1).atDay(1).toString())
            .build())
            .granularity(Granularity.MONTHLY).metric(Metric.UNBLENDED_COST)
            .predictionIntervalLevel(80)
    }
}
