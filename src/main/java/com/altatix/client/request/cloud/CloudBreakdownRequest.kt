package com.altatix.client.request.cloud

/**
 * Splits what a connection holds into parts: [of] is "resources", "logs" or "metrics", [by]
 * the grouping; [logs] and [metrics] carry the nested requests for those two.
 */
data class CloudBreakdownRequest(
    val connection: String,
    val of: String = "resources",
    val by: String? = null,
    val service: String? = null,
    val region: String? = null,
    val logs: CloudLogsRequest? = null,
    val metrics: CloudMetricsRequest? = null,
)
