/*
 * Turns stored daily cost rows into a month bill, comparing this month with last month, and a
 * range bill, comparing a date range with the equal-length period before it. Both take the first
 * row's currency and drop rows in other currencies. Days are matched as text, which relies on ISO
 * yyyy-MM-dd strings sorting in date order.
 */
package app.cloud

import com.altatix.client.response.cloud.usage.CloudBillDayResponse
import com.altatix.client.response.cloud.usage.CloudBillRangeResponse
import com.altatix.client.response.cloud.usage.CloudBillRangeServiceResponse
import com.altatix.client.response.cloud.usage.CloudBillResponse
import com.altatix.client.response.cloud.usage.CloudBillServiceResponse
import com.altatix.cloud.usage.StoredCost
import com.altatix.cloud.usage.StoredForecast

import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlin.math.min

object CloudBillBuilder {

  fun buildBill(
      costs: List<StoredCost>,
      forecasts: List<StoredForecast>,
      now: LocalDate,
  ): CloudBillResponse? {
    // An empty cost list yields null; otherwise the first row's currency decides which rows count.
    val currency = costs.firstOrNull()?.currency ?: return null
    val sameCurrency = costs.filter { it.currency == currency }
    val thisMonth: YearMonth = YearMonth.from(now)
    val lastMonth: YearMonth = thisMonth.minusMonths(1)

    val thisMonthCosts: List<StoredCost> = sameCurrency.filter { it.day.startsWith(thisMonth.toString()) }
    val lastMonthCosts: List<StoredCost> = sameCurrency.filter { it.day.startsWith(lastMonth.toString()) }
    // Clamps today's day-of-month to last month's length, e.g. day 31 after a 30-day month gives
    // day 30.
    val lastMonthCutoff = lastMonth.atDay(min(now.dayOfMonth, lastMonth.lengthOfMonth())).toString()
    val lastMonthCostsSoFar = lastMonthCosts.filter { it.day <= lastMonthCutoff }

    // Services seen in either month are listed, so one billed only last month still appears with a
    // thisMonth total of 0.
    val allServices = (thisMonthCosts + lastMonthCosts).map { it.service }.distinct()
    val allServiceResponses = allServices.map {
      CloudBillServiceResponse(
        service = it,
        thisMonth = thisMonthCosts.filter { c -> c.service == it }.sumOf { c -> c.amount },
        lastMonthToDate = lastMonthCostsSoFar.filter { c -> c.service == it }.sumOf { c -> c.amount },
        lastMonth = lastMonthCosts.filter { c -> c.service == it }.sumOf { c -> c.amount },
      )
    }.sortedWith(LastMonthTieBreakComparator(ThisMonthComparator()))

    // takeIf turns an empty match into null, so the response reports no forecast rather than a
    // forecast of 0.
    val thisMonthForecasts = forecasts
      .filter { it.month == thisMonth.toString() && it.currency == currency }
      .takeIf { it.isNotEmpty() }
    val forecastAmount = thisMonthForecasts?.sumOf { it.amount }
    val lastMonthStart = lastMonth.atDay(1).toString()
    // Keeps every day from the first of last month onward, each with its total and per-service
    // sums.
    val allDayResponses = sameCurrency.filter { it.day >= lastMonthStart }
      .groupBy { it.day }.map { entry ->
        CloudBillDayResponse(
          day = entry.key,
          amount = entry.value.sumOf { it.amount },
          serviceBreakdown = entry.value.groupBy { it.service }.mapValues { it.value.sumOf { it2 -> it2.amount } }
        )
      }.sortedWith(DayComparator())
    // Accounts come from all same-currency rows, not only the two months.
    val allAccounts = sameCurrency.map { it.account }.distinct().sorted()
    return CloudBillResponse(
      currency = currency,
      month = thisMonth.toString(),
      monthToDate = thisMonthCosts.sumOf { it.amount },
      forecast = forecastAmount,
      lastMonthToDate = lastMonthCostsSoFar.sumOf { it.amount },
      lastMonth = lastMonthCosts.sumOf { it.amount },
      byService = allServiceResponses,
      days = allDayResponses,
      accounts = allAccounts
    )
  }

  fun buildBillRange(
      costs: List<StoredCost>,
      start: LocalDate,
      end: LocalDate,
  ): CloudBillRangeResponse {
    // With no costs, an empty USD response is returned for the requested range.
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
    // Inclusive day count: start equal to end gives 1, and a 7-day range makes prevStart 7 days
    // before start.
    val rangeDays = ChronoUnit.DAYS.between(start, end) + 1
    val rangeStartStr = start.toString()
    val rangeEndStr = end.toString()
    // The previous period has the same length and ends right before the range starts
    val prevStart = start.minusDays(rangeDays).toString()
    val currentCosts = sameCurrency.filter { it.day >= rangeStartStr && it.day <= rangeEndStr }
    // The previous period's upper bound is exclusive, so no day falls in both periods.
    val prevCosts = sameCurrency.filter { it.day >= prevStart && it.day < rangeStartStr }
    val prevByService = prevCosts.groupBy { it.service }.mapValues { (_, rows) -> rows.sumOf { it.amount } }

    // Services with no previous cost get previousAmount 0; services billed only in the previous
    // period are left out.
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

    // lastScanDay equals the latest day among all same-currency rows, in range or not; max()
    // cannot fail since currency came from a row.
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
