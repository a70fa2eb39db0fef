package com.altatix.cloud.xray

/**
 * One page of trace summaries: the trace ids on it and the token of the next page, or null.
 */
data class XRaySummaryPage(
    val ids: List<String>,
    val nextToken: String?,
)
