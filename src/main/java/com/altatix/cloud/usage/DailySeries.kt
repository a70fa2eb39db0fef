package com.altatix.cloud.usage

import java.time.Instant
import java.time.ZoneOffset

/** One signal of one resource folded into UTC days ('yyyy-MM-dd'), paired by position with [values]. */
data class DailySeries(
    val signal: String,
    val region: String,
    val resource: String,
    val days: List<String>,
    val values: List<Double>,
) {
    companion object {
        /**
         * Folds the hours of [series] into days by the signal's [stat]: a Sum adds them up, a Maximum takes the
         * highest, a Minimum the lowest, any other stat averages them.
         */
        fun fromHourly(series: HourlySeries, stat: String): DailySeries {
            val byDay = series.hours.zip(series.values)
                .groupBy({ (at, _) -> Instant.ofEpochMilli(at).atOffset(ZoneOffset.UTC).toLocalDate().toString() }, { it.second })
                .toSortedMap()
            val values = byDay.values.map { hours ->
                when (stat) {
                    "Sum" -> hours.sum()
                    "Maximum" -> hours.max()
                    "Minimum" -> hours.min()
                    else -> hours.average()
                }
            }
            return DailySeries(series.signal, series.region, series.resource, byDay.keys.toList(), values)
        }
    }
}
