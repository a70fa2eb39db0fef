package com.altatix.client.response.cloud

/** One log line: epoch millis, cleaned message, where it came from and its level. */
data class CloudLogLineResponse(
    val at: Long,
    val message: String,
    val source: String?,
    val level: String,
)
