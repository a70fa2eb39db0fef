package com.altatix.client.request.cloud

/** One page of log lines of [groups] through a connection, over [last] or [from]..[to]. */
data class CloudLogsRequest(
    val connection: String,
    val groups: List<String> = emptyList(),
    val text: String? = null,
    val filter: String? = null,
    val last: String? = null,
    val from: String? = null,
    val to: String? = null,
    val region: String? = null,
    val limit: Int = 200,
    val next: String? = null,
)
