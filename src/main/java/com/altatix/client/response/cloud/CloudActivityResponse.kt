package com.altatix.client.response.cloud

/** One row of the cloud activity log: a call made through a connection (or a sign-in). */
data class CloudActivityResponse(
    val id: String,
    val connectionId: String?,
    val provider: String,
    val operation: String,
    val region: String?,
    val at: Long,
    val tookMs: Long,
    val outcome: String,
    val detail: String?,
    val askedBy: String,
)
