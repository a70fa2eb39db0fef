package com.altatix.cloud.usage

/**
 * One signal of one resource, an hourly point each: [hours] are epoch milliseconds, ascending, paired by position
 * with [values]. [resource] is the resource as the metrics name it.
 */
data class HourlySeries(
    val signal: String,
    val resource: String,
    val region: String,
    val hours: List<Long>,
    val values: List<Double>,
)
