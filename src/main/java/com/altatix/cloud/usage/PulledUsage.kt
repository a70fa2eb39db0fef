package com.altatix.cloud.usage

import com.altatix.client.response.cloud.usage.CloudUsageFindingResponse

/**
 * What one pull of a connection read: resources, series keyed by service, summaries, findings and the bill;
 * [at] is when it finished and [from] the start of its window, both epoch milliseconds.
 */
data class PulledUsage(
    val connection: String,
    val account: String?,
    val resources: List<PulledResource>,
    val hourly: List<Pair<String, HourlySeries>>,
    val daily: List<Pair<String, DailySeries>>,
    val summaries: List<UsageSummary>,
    val findings: List<CloudUsageFindingResponse>,
    val bill: Bill?,
    val at: Long,
    val from: Long,
)
