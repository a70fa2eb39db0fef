package com.altatix.client.response.cloud

import com.altatix.client.request.cloud.CloudMetricsRequest

/** Metric series over one window, with the resources that had none ([missing]). */
data class CloudMetricsResponse(
    val connection: String,
    val title: String,
    val from: Long,
    val to: Long,
    /** Seconds per point. */
    val period: Int,
    val series: List<CloudSeriesResponse>,
    val missing: List<String> = emptyList(),
    /** The API calls made, counted. */
    val calls: List<String> = emptyList(),
    val readAt: Long,
    val request: CloudMetricsRequest,
    /** The name of the metrics service read. */
    val consoleUrl: String? = null,
)
