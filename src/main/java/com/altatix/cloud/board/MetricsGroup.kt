package com.altatix.cloud.board

import com.altatix.client.request.cloud.CloudMetricsRequest

/** One metrics request shared by the board panels it serves, by panel id. */
data class MetricsGroup(
    val request: CloudMetricsRequest,
    val panels: List<String>,
)
