package com.altatix.client.response.cloud.usage

/**
 * A resource's verdict (idle, stopped, underused or in-use), the rule and evidence behind it, and its size, busiest
 * day and on-demand price an hour when known.
 */
data class CloudUsageFindingResponse(
    val connection: String,
    val region: String?,
    val service: String,
    val kind: String,
    val resource: String,
    val name: String,
    val verdict: String,
    val rule: String,
    val evidence: String,
    val confidence: String,
    val peakPct: Double? = null,
    val size: String? = null,
    val nodes: Int? = null,
    val hourlyUsd: Double? = null,
)
