package app.cloud

import com.altatix.client.response.cloud.usage.CloudBillDayResponse
import com.altatix.client.response.cloud.usage.CloudBillRangeResponse
import com.altatix.client.response.cloud.usage.CloudBillRangeServiceResponse
import com.altatix.cloud.usage.StoredCost

import java.time.LocalDate
import java.time.temporal.ChronoUnit

object CloudBillBuilder {

  fun buildBillRange(
      costs: List<StoredCost>,
      start: LocalDate,
      end: LocalDate,
  ): CloudBillRangeResponse {
    // Currency comes from the first row, and rows in other currencies are dropped below. With no
    // rows, an all-zero USD response with an empty lastScanDay is returned.
    val currency = costs.firstOrNull()?.currency ?: return CloudBillRangeResponse(
        currency = "USD",
        rangeStart = start.toString(),
        rangeEnd = end.toString(),
        total = 0.0,
        previousTotal = 0.0,
        services = emptyList(),
        days = emptyList(),
        awsAccounts = emptyList(),
        lastScanDay = "",
    )
    val sameCurrency = costs.filter { it.currency == currency }
    // Both ends are inclusive, so a range that starts and ends on one day counts 1.
    val rangeDays = ChronoUnit.DAYS.between(start, end) + 1
    val rangeStartStr = start.toString()
    val rangeEndStr = end.toString()
    // The previous period has the same length and ends right before the range starts
    val prevStart = start.minusDays(rangeDays).toString()
    // Days compare as strings, which matches date order for yyyy-MM-dd values.
    val currentCosts = sameCurrency.filter { it.day >= rangeStartStr && it.day <= rangeEndStr }
    // For a 7-day range, this takes the 7 days before start, not start itself.
    val prevCosts = sameCurrency.filter { it.day >= prevStart && it.day < rangeStartStr }
    val prevByService = prevCosts.groupBy { it.service }.mapValues { (_, rows) -> rows.sumOf { it.amount } }

    // Services with only previous-period costs are left out.
    val services = currentCosts.groupBy { it.service }.map { (service, rows) ->
      CloudBillRangeServiceResponse(
          service = service,
          amount = rows.sumOf { it.amount },
          previousAmount = prevByService[service] ?: 0.0,
      )
    }.sortedWith(CloudBillAmountComparator())

    val days = currentCosts.groupBy { it.day }.map { (day, rows) ->
      CloudBillDayResponse(
          day = day,
          amount = rows.sumOf { it.amount },
          serviceBreakdown = rows.groupBy { it.service }.mapValues { (_, svcRows) -> svcRows.sumOf { it.amount } },
      )
    }.sortedWith(CloudBillDayComparator())

    return CloudBillRangeResponse(
        currency = currency,
        rangeStart = rangeStartStr,
        rangeEnd = rangeEndStr,
        total = currentCosts.sumOf { it.amount },
        previousTotal = prevCosts.sumOf { it.amount },
        services = services,
        days = days,
        awsAccounts = sameCurrency.map { it.account }.distinct().sorted(),
        // Latest of the latest days seen per account
        lastScanDay = sameCurrency.groupBy { it.account }.values.map { rows -> rows.maxOf { it.day } }.max(),
    )
  }
}
