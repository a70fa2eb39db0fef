package com.altatix.client.response.cloud.board

import com.altatix.client.response.cloud.CloudBreakdownResponse
import com.altatix.client.response.cloud.CloudBrowseResponse
import com.altatix.client.response.cloud.CloudLogsResponse
import com.altatix.client.response.cloud.CloudMetricsResponse

/** One panel's read: the data of its kind, or the error that stopped it, and its notices. */
data class CloudPanelReadResponse(
    val id: String,
    val kind: String,
    val metrics: CloudMetricsResponse? = null,
    val logs: CloudLogsResponse? = null,
    val breakdown: CloudBreakdownResponse? = null,
    val browse: CloudBrowseResponse? = null,
    val error: String? = null,
    val notices: List<CloudNoticeResponse> = emptyList(),
    val readAt: Long,
)
