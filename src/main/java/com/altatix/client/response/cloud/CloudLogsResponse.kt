package com.altatix.client.response.cloud

import com.altatix.client.request.cloud.CloudLogsRequest

/** One page of log lines with their level counts and shapes. */
data class CloudLogsResponse(
    val connection: String,
    val title: String,
    val from: Long,
    val to: Long,
    val groups: List<String>,
    val lines: List<CloudLogLineResponse>,
    val levels: Map<String, Int>,
    val shapes: List<CloudLogShapeResponse>,
    val next: String?,
    /** The API calls made, counted. */
    val calls: List<String>,
    val at: Long,
    val request: CloudLogsRequest,
    /** The name of the logs service read. */
    val docsUrl: String?,
)
