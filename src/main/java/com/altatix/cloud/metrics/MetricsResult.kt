package com.altatix.cloud.metrics

import com.altatix.client.response.cloud.CloudSeriesResponse

/**
 * What one metrics read found: its series, the gaps worth telling ("<signal id>: why", so a gap
 * can be matched to its signal), and further notes.
 */
data class MetricsResult(
    val series: List<CloudSeriesResponse>,
    val missing: List<String> = emptyList(),
    val notes: List<String> = emptyList(),
)
