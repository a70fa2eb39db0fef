package com.altatix.client.response.cloud

/** One metric series of one resource, with the day-earlier baseline moved onto the same axis. */
data class CloudSeriesResponse(
    val signal: String,
    val label: String,
    val resource: String,
    val region: String?,
    val unit: String,
    val stat: String,
    val timestamps: List<Long>,
    val values: List<Double>,
    val baselineTimestamps: List<Long> = emptyList(),
    val baselineValues: List<Double> = emptyList(),
    val summary: String = "",
    val icon: String? = null,
)
