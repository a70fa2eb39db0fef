package com.altatix.client.request.cloud

/**
 * Metrics through a connection: named [signals] (or a signal [group]), or one raw [metric] with
 * its [namespace], [stat] and [dimensions], over [last] or [from]..[to]. A data class, since it
 * keys the metrics cache.
 */
data class CloudMetricsRequest(
    val connection: String,
    val signals: List<String> = emptyList(),
    val group: String? = null,
    val namespace: String? = null,
    val metric: String? = null,
    val stat: String? = null,
    val dimensions: Map<String, String> = emptyMap(),
    val resources: List<String> = emptyList(),
    val last: String? = null,
    val from: String? = null,
    val to: String? = null,
    val region: String? = null,
    val baseline: Boolean = false,
)
