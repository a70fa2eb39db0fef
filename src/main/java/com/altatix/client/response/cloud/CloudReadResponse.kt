package com.altatix.client.response.cloud

/** The answer of one read-only call, with the names of the fields that were hidden. */
data class CloudReadResponse(
    val connection: String,
    val operation: String,
    val region: String?,
    val result: Any?,
    val next: String?,
    val hidden: List<String>,
    val at: Long,
)
