package com.altatix.client.request.cloud

/** One read-only API call through a connection: a service [operation], or a REST [path]. */
data class CloudReadRequest(
    val connection: String,
    val region: String? = null,
    val service: String? = null,
    val operation: String? = null,
    val params: Map<String, Any?> = emptyMap(),
    val next: String? = null,
    val path: String? = null,
)
