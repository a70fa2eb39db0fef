package com.altatix.cloud.provider

/** One read-only call, as a session's read port gets it: a service [operation] or a REST [path]. */
data class ReadCall(
    val region: String?,
    val service: String?,
    val operation: String?,
    val params: Map<String, Any?> = emptyMap(),
    val next: String? = null,
    val path: String? = null,
)
