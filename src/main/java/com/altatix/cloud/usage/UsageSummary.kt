package com.altatix.cloud.usage

/** One signal of one resource over the window, from its daily values: their mean, the largest and the sum. */
data class UsageSummary(
    val region: String,
    val service: String,
    val resource: String,
    val signal: String,
    val label: String,
    val unit: String,
    val stat: String,
    val days: Int,
    val average: Double,
    val peak: Double,
    val total: Double,
) {
    companion object {
        /** The summary of [series], or null when it holds no day. */
        fun buildUsageSummary(series: DailySeries, service: String, label: String, unit: String, stat: String): UsageSummary? {
            if (series.values.isEmpty()) return null
            return UsageSummary(
                region = series.region,
                service = service,
                resource = series.resource,
                signal = series.signal,
                label = label,
                unit = unit,
                stat = stat,
                days = series.values.size,
                average = series.values.average(),
                peak = series.values.max(),
                total = series.values.sum(),
            )
        }
    }
}
